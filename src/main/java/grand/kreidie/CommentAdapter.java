/*
 * Fills list rows with comment data. Each row shows the name, date and text; shows and loads an
 * image only when an attachment is set; and alternates the background between rows.
 */
package grand.kreidie;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter
{
	private ArrayList<Comment>	comments;
	private LayoutInflater		inflater;
	Context						context;
	int mode = 1;
	public CommentAdapter(Context c, ArrayList<Comment> comments)
	{
		this.comments = comments;		
		this.inflater = LayoutInflater.from(c);		
		
		context = c;
	}

	public int getCount()
	{
		return comments.size();
	}

	public Object getItem(int position)
	{
		return comments.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		CommentViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.comment_item, null);
			holder = new CommentViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.dateText = (TextView) convertView.findViewById(R.id.date);
			holder.commentText = (TextView) convertView.findViewById(R.id.comment);
			holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.commentLayout);
			holder.commentImage = (ImageView) convertView.findViewById(R.id.commentImage);
			
			holder.userImage = (CircularImageView) convertView.findViewById(R.id.userImage);
			// The border color is parsed from AppHelper.primaryColor once per new row, not on each
			// rebind.
			holder.userImage.setBorderColor(Color.parseColor(AppHelper.primaryColor));
			
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (CommentViewHolder) convertView.getTag();
		}

		holder.nameText.setText(comments.get(position).getName());
		holder.dateText.setText(comments.get(position).getDate());
		holder.commentText.setText(comments.get(position).getComment());	
		// An empty attachment hides the image view. Otherwise the image loads through AppHelper
		// from the path "comments/" + attachment.
		if(comments.get(position).getAttachment().equals("")){
			holder.commentImage.setVisibility(View.GONE);
		}else{
			holder.commentImage.setVisibility(View.VISIBLE);	
			new AppHelper().loadImage(context, holder.commentImage, "comments/" + comments.get(position).getAttachment());
		}
		
		
		// The lowest bit picks the shade: positions 0, 2 and 4 are white, and 1, 3 and 5 are light
		// gray.
		if ((position & 1) == 0)
		{			
				// setting the odd/even item layout
				holder.commentLayout.setBackgroundColor(Color.WHITE);
			
		}
		else
		{
			holder.commentLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));
				// setting the odd/even item layout
				
			
		}
		

		
		
		return convertView;
	}

	public class CommentViewHolder
	{	CircularImageView userImage;
		ImageView commentImage;
		TextView nameText;
		TextView dateText;
		TextView commentText;
		RelativeLayout commentLayout;	
		
	}

}
