/*
 * Base for grid screens: onCreateView inflates the layout from getLayoutRes, onViewCreated binds
 * its GridView to the adapter from createAdapter, and subclasses supply the list through
 * getItemList and item views through createViewForItem. Optional incremental loading asks for more
 * items by local broadcast when a cell near the end of the list is built. A receiver for the
 * result action passes the reply to onFinishIncrementalLoading, which appends data through
 * addMoreData and refreshes the grid. In-progress and complete flags stop duplicate requests and
 * stop asking once a reply adds nothing.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.utils.GridAdapterBase;

import java.util.List;

public abstract class FragmentGridBase<T> extends BaseLibUiFragment implements AdapterView.OnItemClickListener {
    /**
     * The limit and position settings are static, so setting them in one instance changes them
     * for every grid fragment.
     */
    private static int mLimit = 10;
    private static int mRequestMoreOnPositionFromEnd = 5;
    private String mRequestAction;
    private String mResultAction;
    protected boolean mIncrementalLoadingEnabled = false;
    private boolean mIncrementalLoadingInProgress = false;
    private boolean mIncrementalLoadingComplete = false;
    protected BaseAdapter mAdapter;
    protected LayoutInflater mInflater;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout from getLayoutRes must contain a GridView with id grid.
        GridView grid = (GridView) view.findViewById(R.id.grid);
        mAdapter = createAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        grid.setNumColumns(getNumColumns());

        // Runs after the view exists, so setIncrementalLoadingWithAction has to be called before
        // this point for the receiver to be registered.
        initIncrementalLoadingReceiver();
    }

    protected int getLayoutRes() {
        return R.layout.fragment_grid;
    }

    protected void initIncrementalLoadingReceiver() {
        if (mIncrementalLoadingEnabled) {
            BaseReciever reciever = new BaseReciever() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Replies arriving while no request is in flight are ignored.
                    if (mIncrementalLoadingInProgress) {
                        final Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            onFinishIncrementalLoading(bundle);
                        }
                        intent.setAction("");
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(mResultAction);
            registerLocal(reciever, intentFilter, 3);
        }
    }

    protected BaseAdapter createAdapter() {
        return new GridAdapterBase<>(this);
    }

    protected int getNumColumns() {
        // Column count comes from an integer resource, so it can change with resource qualifiers;
        // this needs an attached activity.
        return getActivity().getResources().getInteger(R.integer.grid_num_columns);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Maps the clicked position to the item at that index in getItemList and passes it to the
        // onItemClick(T) hook, which does nothing by default.
        T item = getItemList().get(pos);
        onItemClick(item);
    }

    protected void setLimit(int limit) {
        mLimit = limit;
    }

    protected void setRequestPositionFromEnd(int position) {
        mRequestMoreOnPositionFromEnd = position;
    }

    protected void setIncrementalLoadingWithAction(String requestAction, String resultAction) {
        // Loading stays off if either action is empty, since requests and replies both need an
        // action.
        if (!TextUtils.isEmpty(requestAction) && !TextUtils.isEmpty(resultAction)) {
            mIncrementalLoadingEnabled = true;
            mRequestAction = requestAction;
            mResultAction = resultAction;
        }
    }

    protected void onItemClick(T item) {
    }

    protected View createViewForHeader(int index, View view, ViewGroup container) {
        return null;
    }

    protected void addMoreData(Bundle data) {
    }

    public View createItemView(T item, int pos, View view, ViewGroup container) {
        if (mIncrementalLoadingEnabled && !mIncrementalLoadingInProgress && !mIncrementalLoadingComplete && mRequestMoreOnPositionFromEnd >= 0) {
            int size = getItemList().size();
            // Example with 20 items and a threshold of 5: building position 15 gives 20 - 15 = 5
            // and requests more from offset 20, while position 14 gives 6 and does not. A negative
            // threshold turns requests off.
            if (size - pos <= mRequestMoreOnPositionFromEnd) {
                mIncrementalLoadingInProgress = true;
                startIncrementalLoading(size);
            }
        }

        return createViewForItem(item, pos, view, container);
    }

    public View createHeaderView(int index, View view, ViewGroup container) {
        return createViewForHeader(index, view, container);
    }

    protected void startIncrementalLoading(int offset) {
        Intent intent = new Intent(mRequestAction);
        final Bundle bundle = new Bundle();
        // The offset is the current item count, so the reply should start right after the last
        // loaded item; the limit is the shared static value.
        bundle.putInt("offset", offset);
        bundle.putInt("limit", mLimit);
        intent.putExtras(bundle);
        sendLocalBroadcast(intent);
    }

    public void onFinishIncrementalLoading(Bundle bundle) {
        int oldSize = getItemList().size();
        addMoreData(bundle);
        // addMoreData must append to the list getItemList returns; if the size did not grow,
        // loading is marked complete and no more requests are sent.
        if (getItemList().size() == oldSize) {
            mIncrementalLoadingComplete = true;
        } else {
            final Activity activity = getActivity();
            // The refresh is posted to the activity's UI thread and skipped when the fragment is
            // detached, but the in-progress flag is still cleared below.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        mIncrementalLoadingInProgress = false;
    }

    /**
     * Defaults describe a grid with no headers; createViewForHeader returns null to match.
     */
    public int getNumHeaders() {
        return 0;
    }

    public int getCountForHeader(int header) {
        return 0;
    }

    protected abstract View createViewForItem(T item, int pos, View view, ViewGroup container);

    public abstract List<T> getItemList();
}
