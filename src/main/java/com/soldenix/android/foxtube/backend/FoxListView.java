/*
 * A ListView that watches its own scrolling and asks an OnReadMoreListener for more items once the
 * last row comes into view. isLoading gates the request: it is set before the callback and stays
 * set until the owner calls setIsLoading(false), so one arrival at the end gives one request.
 */
package com.soldenix.android.foxtube.backend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class FoxListView extends ListView implements AbsListView.OnScrollListener {

	OnReadMoreListener listener;
	Context ctx;
	Boolean isLoading;
	
	public FoxListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.ctx = context;
		this.setOnScrollListener(this);
		this.isLoading = false;
	}

	public FoxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		this.setOnScrollListener(this);
		this.isLoading = false;
	}

	public FoxListView(Context context) {
		super(context);
		this.ctx = context;
		this.setOnScrollListener(this);
		this.isLoading = false;
	}

	public interface OnReadMoreListener {
		public void onReadMore(ListView listView);
	}
	
	public void setIsLoading(boolean loading) {
		this.isLoading = loading;
	}
	
	public void setOnReadMoreListener(OnReadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(getAdapter() == null)
		{
			return;
		}  	 
		if(getAdapter().getCount() == 0)
		{
			return;
		}
		int itemCount = getAdapter().getCount(); 
		// The left side reduces to getLastVisiblePosition() + 1, so with 20 items it fires when
		// position 19 is visible. isLoading is set even when no listener is registered.
		if(getLastVisiblePosition() - getFirstVisiblePosition() + 1 + getFirstVisiblePosition() >= itemCount && isLoading == false) {
			isLoading = true;
			//load more list items:
			if(listener != null) {
				listener.onReadMore(this);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
