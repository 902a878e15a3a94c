// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (not served). See README.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

/** One layout per item, bound by convert; an optional empty view stands in for an empty list. */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int EMPTY_VIEW = 0x111;
    private final int layoutResId;
    private int emptyLayoutResId;
    private List<T> mData;
    private OnItemClickListener onItemClickListener;
    protected LayoutInflater mLayoutInflater;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<>() : data;
    }

    public List<T> getData() {
        return mData;
    }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    public void bindToRecyclerView(RecyclerView recyclerView) {
        mLayoutInflater = LayoutInflater.from(recyclerView.getContext());
        recyclerView.setAdapter(this);
    }

    /**
     * The viewGroup argument is ignored here, and the empty layout is inflated later against the
     * list itself, whereas the library inflates it at once with viewGroup as parent.
     */
    public void setEmptyView(int layoutResId, ViewGroup viewGroup) {
        emptyLayoutResId = layoutResId;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    protected View getItemView(int layoutResId, ViewGroup parent) {
        return mLayoutInflater.inflate(layoutResId, parent, false);
    }

    protected abstract void convert(K helper, T item);

    @Override
    public int getItemCount() {
        return mData.isEmpty() && emptyLayoutResId != 0 ? 1 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData.isEmpty() ? EMPTY_VIEW : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mLayoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == EMPTY_VIEW) return (K) new BaseViewHolder(mLayoutInflater.inflate(emptyLayoutResId, parent, false));
        return (K) new BaseViewHolder(getItemView(layoutResId, parent));
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (mData.isEmpty()) return;
        convert(holder, mData.get(position));
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onItemClick(this, v, position);
        });
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }
}
