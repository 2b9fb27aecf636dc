/*
 * Lists games from a server request and opens a play screen for the tapped one. initListData shows
 * a loading view and calls Http.getList, whose Handler gets one of two messages. On SUCCESS it
 * receives the parsed list, which is stored and bound. On FAIL it receives an error string, which
 * is shown through ctrl.tip. Both paths hide the loading view. A tap starts GamePlayActivity with
 * the game's id under the key gameid and asks for a result with GAME_PLAY.
 */
package com.calrarix.pp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.GamePlayActivity;
import com.calrarix.pp.adapter.GameAdapter;
import com.calrarix.pp.bean.Game;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Http;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.util.List;

public class GameFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    private ListView mListGame;
    private List<Game> mGames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);

        mListGame = (ListView) view.findViewById(R.id.listGame);

        initListData();

        return view;
    }

    private void initListData()
    {
        this.showLoading();

        String address = Api.appGameList(1);
        // The anonymous TypeToken subclass keeps the List<Game> element type that erasure would
        // otherwise drop, so the reply can be parsed into Game objects.
        Type type = new TypeToken<List<Game>>() {}.getType();
        // The Handler is created on the thread running onCreateView, so handleMessage runs on that
        // thread too and may touch views.
        Http.getList(address, type, new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Result.SUCCESS :
                        mGames = (List<Game>) msg.obj;

                        bindListView();
                        hideLoading();

                        break;

                    case Result.FAIL :
                        String error = (String) msg.obj;

                        hideLoading();
                        ctrl.tip(error);

                        break;
                }
            }
        });
    }

    private void bindListView()
    {
        // The click and scroll listeners are attached only once data has arrived and the adapter
        // exists.
        GameAdapter adapter = new GameAdapter(getContext(), R.layout.list_item_game, mGames);
        mListGame.setAdapter(adapter);
        mListGame.setOnItemClickListener(this);
        // Image loading goes on during slow scrolling but pauses during a fling.
        mListGame.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Game game = (Game) parent.getAdapter().getItem(position);

        Intent intent = new Intent(getContext(), GamePlayActivity.class);
        intent.putExtra("gameid", game.getGameid());
        startActivityForResult(intent, RequestCode.GAME_PLAY);
    }

}
