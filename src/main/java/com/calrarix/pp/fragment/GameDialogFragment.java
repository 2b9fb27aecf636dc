/*
 * Shows a grid of games fetched as a JSON array through the base class's request queue vq, and
 * hands the tapped game's id to an optional listener before closing itself. onCreateView wires the
 * grid and the refresh button and starts the first load with refresh false, and the refresh button
 * repeats the load with refresh true. Each response replaces mGames and binds a new adapter, so
 * the grid always shows the latest reply.
 */
package com.calrarix.pp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.HotGameAdapter;
import com.calrarix.pp.bean.Game;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;

import java.util.List;

import org.json.JSONArray;

/**
 * 游戏选择
 *
 */
public class GameDialogFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    public interface OnGameClickListener
    {
        void onGameClick(String gameId);
    }

    private GridView listGame;
    private Button   btnRefresh;
    private List<Game> mGames;

    private OnGameClickListener listener;

    public GameDialogFragment(){}

    public static GameDialogFragment newInstance(Activity context)
    {
        GameDialogFragment dialog = new GameDialogFragment();
        dialog.setContext(context);

        return dialog;
    }

    /**
     * Returns the dialog itself so this call can be chained onto newInstance.
     */
    public GameDialogFragment setOnGameClickListener(OnGameClickListener listener)
    {
        this.listener = listener;

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_game, container,
                false);

        // 游戏列表
        listGame = (GridView) view.findViewById(R.id.listGame);
        listGame.setOnItemClickListener(this);
        // Refresh
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        loadGameList(false);

        return view;
    }

    // 请求游戏列表
    private void loadGameList(boolean refresh)
    {
        String url = Api.imGetHotGames(refresh);
        // No error listener is passed, so a failed request never reaches onResponse and the grid
        // keeps whatever it last showed.
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mGames = Json.getList(response, Game.class);
                bindList();
            }
        }, null));
    }

    // 绑定列表
    private void bindList()
    {
        // A fresh adapter for each response means each load replaces the whole grid instead of
        // adding to it.
        HotGameAdapter adapter = new HotGameAdapter(getContext(), R.layout.list_item_hot_game, mGames);
        listGame.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRefresh:
                loadGameList(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Game game = (Game) parent.getAdapter().getItem(position);

        // The listener is optional, and the dialog is dismissed whether or not one is set.
        if(listener != null)
            listener.onGameClick(game.getGameid());

        this.dismiss();
    }



}
