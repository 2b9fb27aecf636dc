/*
 * Runs a bottom menu of four tabs plus an add button and reports taps to the host through three
 * callbacks. All four tabs share one click listener. It selects the tapped tab, then calls the
 * click callback for a newly chosen tab or the repeat callback when that tab was already current.
 * A broadcast receiver, registered in onCreateView and unregistered in onDestroyView, updates the
 * badges of the message, find and my tabs. The callbacks are called without null checks, so they
 * must be set before the user can tap.
 */
package com.calrarix.pp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.calrarix.pp.R;
import com.calrarix.pp.constant.Broadcast;
import com.calrarix.pp.constant.MenuType;
import com.calrarix.pp.ui.MenuItem;
import com.calrarix.pp.util.Fn;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * 主菜单
 * 
 */
public class MenuFragment extends BaseFragment {

    private OnMenuClickListener mMenuClickListener;
    /**
     * Called instead of mMenuClickListener when the tapped tab is already current.
     */
    private OnMenuRepeatClickListener mMenuRepeatClickListener;
    private OnAddClickListener mAddClickListener;

    private MenuItem mMessage, mFeed, mFind, mMy;
    private ImageButton mAdd;
    /**
     * Each menu item is keyed by the MenuType passed to setType, so getMenuItem(type) finds it.
     */
    private Hashtable<Integer, MenuItem> menus;
    /**
     * Null until the first select, so the first tap after the view is created always counts as a
     * new click, never a repeat.
     */
    private MenuItem current;

    private Receiver mReceiver;

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mMenuClickListener = listener;
    }

    public void setOnMenuRepeatClickListener(OnMenuRepeatClickListener listener) {
        mMenuRepeatClickListener = listener;
    }

    public void setOnAddClickListener(OnAddClickListener listener) {
        mAddClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        this.initMenuItems(view);

        this.setReceiver();

        return view;
    }

    private void initMenuItems(View view) {

        // Rebuilt on every onCreateView, so getMenuItem returns the tabs of the current view.
        menus = new Hashtable<Integer, MenuItem>();

        // 消息
        mMessage = (MenuItem) view.findViewById(R.id.mMessage);
        mMessage.setType(MenuType.MESSAGE);
        mMessage.setOnClickListener(onMenuClick);
        menus.put(MenuType.MESSAGE, mMessage);

        // 动态
        mFeed = (MenuItem) view.findViewById(R.id.mFeed);
        mFeed.setType(MenuType.FEED);
        mFeed.setOnClickListener(onMenuClick);
        menus.put(MenuType.FEED, mFeed);

        // 发现
        mFind = (MenuItem) view.findViewById(R.id.mFind);
        mFind.setType(MenuType.FIND);
        mFind.setOnClickListener(onMenuClick);
        menus.put(MenuType.FIND, mFind);

        // 我
        mMy = (MenuItem) view.findViewById(R.id.mMy);
        mMy.setType(MenuType.MY);
        mMy.setOnClickListener(onMenuClick);
        menus.put(MenuType.MY, mMy);

        // Add
        mAdd = (ImageButton) view.findViewById(R.id.mAdd);
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddClickListener.onAddClick();
            }
        });

        current = null;
    }

    View.OnClickListener onMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MenuItem menuItem = (MenuItem) view;

            // The comparison must happen before select, because select overwrites current.
            boolean isRepeat = false;
            if (menuItem == current) {
                isRepeat = true;
            }

            // The selection is updated before either callback runs, so listeners see the tapped
            // tab as current.
            select(menuItem);

            if (!isRepeat)
                mMenuClickListener.onMenuClick(menuItem);
            else
                mMenuRepeatClickListener.onMenuRepeatClick(menuItem);
        }
    };

    /**
     * Deselects every registered tab, then selects the given one. It is public, so the host can
     * switch tabs without firing the click callbacks.
     */
    public void select(MenuItem menuItem) {
        Iterator<Integer> it = menus.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            menus.get(key).setSelect(false);
        }
        menuItem.setSelect(true);
        current = menuItem;
    }

    /**
     * Returns null for a type other than the four registered ones, or if called before onCreateView.
     */
    public MenuItem getMenuItem(int type) {
        return menus.get(type);
    }

    private void setReceiver()
    {
        mReceiver = new Receiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcast.REFRESH_MESSAGE_BADGE);
        filter.addAction(Broadcast.REFRESH_FIND_BADGE);
        filter.addAction(Broadcast.REFRESH_MY_BADGE);

        // Registered with the fragment's context on each view creation. onDestroyView undoes it,
        // which keeps one registration per view.
        getContext().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getContext().unregisterReceiver(mReceiver);
    }

    public interface OnMenuClickListener {
        void onMenuClick(MenuItem menuItem);
    }

    public interface OnMenuRepeatClickListener {
        void onMenuRepeatClick(MenuItem menuItem);
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A null or empty action is ignored.
            if(Fn.isEmpty(action)) return;

            if(action.equals(Broadcast.REFRESH_MESSAGE_BADGE))
            {
                // The message tab takes a count. A badge of 3 shows 3, while 0, a negative value
                // or a missing extra clears the badge.
                int badge = intent.getIntExtra("badge", 0);

                if(badge > 0)
                    mMessage.setBadge(badge);
                else
                    mMessage.clearBadge();
            }
            else if(action.equals(Broadcast.REFRESH_FIND_BADGE))
            {
                // The find and my tabs only show or hide a badge, and a missing extra hides it.
                boolean isBadge = intent.getBooleanExtra("badge", false);
                mFind.setBadge(isBadge);
            }
            else if(action.equals(Broadcast.REFRESH_MY_BADGE))
            {
                boolean isBadge = intent.getBooleanExtra("badge", false);
                mMy.setBadge(isBadge);
            }
        }
    }
}
