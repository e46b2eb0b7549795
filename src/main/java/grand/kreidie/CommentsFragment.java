/*
 * Shows a post's image and name, taken from the fragment arguments, above a list of its comments
 * loaded in pages from the API. Each request sends "from" as the number already loaded, so every
 * page is appended to the same list. The first page installs the header, adapter and scroll
 * listeners, and later pages only refresh the wrapped adapter. Scrolling moves the image at half
 * speed and slides the list background up over it, and a scroll listener asks for the next page
 * near the end until a short page arrives.
 */
package grand.kreidie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.ArrayList;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends BaseFragment implements ObservableScrollViewCallbacks {

	View rootView;
	ArrayList<Comment> comments = null;
	View headerView;
	TextView nameView;
	ImageView imageView;
	private View listBackground;
	private int headerImageHeight;
	private View imageLayoutView;
	Boolean hasMore = true;
	int loadedCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.comments, container, false);

		headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.comment_header, null);

		imageLayoutView = rootView.findViewById(R.id.imageLayout);

		imageView = (ImageView) rootView.findViewById(R.id.image);
		nameView = (TextView) rootView.findViewById(R.id.name);
		// The arguments must carry "name", "image" and "id"; "id" is sent as the post id.
		nameView.setText(getArguments().getString("name"));
		new AppHelper().loadImage(getActivity(), imageView,
				"posts/" + getArguments().getString("image"));

		headerImageHeight = getResources().getDimensionPixelSize(R.dimen.animation_image);
		listBackground = rootView.findViewById(R.id.list_background);
		// load the comments
		loadComments();

		return rootView;
	}

	public void showComments() {
		CommentAdapter adapter = new CommentAdapter(getActivity(), comments);

		ObservableListView listView = (ObservableListView) rootView
				.findViewById(R.id.list);
		// addHeaderView wraps the adapter in a HeaderViewListAdapter, so the comment adapter is
		// reached through getWrappedAdapter.
		if (listView.getAdapter() != null) {   // a further page: the shown list grows
			((CommentAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			return;
		}
		
		// The header is added before the adapter is set, the order that older platform list views
		// require.
		listView.addHeaderView(headerView);
		listView.setScrollViewCallbacks(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new LoadMoreScrollListener());
	}

	public void loadComments() {
		if (comments == null) {
			comments = new ArrayList<Comment>();
		}

		ApiRequest mApiRequest = new ApiRequest(getActivity(),
				new ApiRequest.JsonResponseListener() {

					@Override
					public void onResponse(JsonResponse response) {
						if (getActivity() == null) return;   // the page was left before the reply
						// A connection error is ignored and nothing is shown.
						if (!response.getStatus().equals("ConnectionError")) {

							try {
								JSONArray jsonArray = new JSONArray(response
										.getBody());
								Comment comment;
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject obj = jsonArray.getJSONObject(i);
									comment = new Comment();
									comment.setName(obj.getString("name"));
									comment.setComment(obj
											.getString("comment"));
									comment.setDate(obj.getString("created"));
									comment.setAttachment(obj
											.getString("attach"));
									comments.add(comment);
								}
								// The new count becomes the next "from" offset; after a first page
								// of 20 comments, the next request asks from 20.
								loadedCount = comments.size();
								showComments();
								// A page with fewer than 20 comments, for example 12, is taken as
								// the last one.
								if (jsonArray.length() < 20) {
									hasMore = false;
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
							}
						}
					}

				});
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", "items_comments");
			jsonObject.put("post_id", getArguments().getString("id"));
			jsonObject.put("from", loadedCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mApiRequest.execute(jsonObject);
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		// The image moves at half the scroll speed: at scrollY 100 it shifts up 50 px.
		com.nineoldandroids.view.ViewHelper.setTranslationY(imageLayoutView, -scrollY/2);
		// The background sits at the image height minus the scroll, never below 0. With a 300 px
		// image, scrollY 100 puts it at 200 and scrollY 400 puts it at 0.
		com.nineoldandroids.view.ViewHelper.setTranslationY(listBackground, Math.max(0,-scrollY+headerImageHeight));
	}

	@Override
	public void onDownMotionEvent() {
		
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		
	}

	public class LoadMoreScrollListener implements OnScrollListener {
		private int threshold = 1;
		private int previousTotal = 0;
		/**
		 * Starts true so the initial request is counted as in progress; a rise in totalItemCount
		 * marks a page as arrived.
		 */
		private boolean loading = true;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// Loads when fewer items lie beyond the visible ones than threshold plus first
			// visible. With the header and 20 rows (21 total), 8 visible and first 13, 21 - 8 = 13
			// < 14, so the next page is requested.
			if (hasMore && !loading && totalItemCount - visibleItemCount < (threshold + firstVisibleItem)) {
				loadComments();
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

}
