/*
 * Shows the lines of a basket or order in a list and lets the user raise or lower quantities,
 * delete lines and edit a per-line comment. Each tap changes the BasketLine in the list, then
 * rewrites the shared total and count views (BasketFragment.totalPriceView,
 * BasketFragment.basketCountView and MainPage.itemCountView) and saves the change through
 * AppHelper. Totals and counts are not kept in fields. They are read back from those views' text
 * after AppHelper.convertArabicDigits, so the views must already hold numbers before any tap. The
 * list is the caller's own object, so every set and remove here is seen by the code that passed it
 * in.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class BasketAdapter extends BaseAdapter {
    /**
     * Holds the same ArrayList object that the constructor receives. items.set and items.remove
     * change the caller's list, not a copy.
     */
    private ArrayList<BasketLine> items;
    private LayoutInflater inflater;
    Context context;
    /**
     * When true, the plus, minus and delete icons are hidden and comment edits are not saved.
     * BasketFragment passes its isOrder flag here.
     */
    Boolean readOnly = false;

    public BasketAdapter(Context ctx, ArrayList<BasketLine> results, Boolean readOnly) {
        items = results;
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        this.readOnly = readOnly;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift down by one for every row after a removed
        // line.
        return position;
    }

    /**
     * Caches the child views of one row and is stored as the row's tag, so a recycled row skips
     * the findViewById lookups.
     */
    public class ViewHolder {

        TextView titleView;
        TextView priceView;
        TextView quantityView;
        TextView totalView;

        ImageView imageView;
        ImageView plusButton;
        ImageView minusButton;
        ImageView deleteButton;

        RelativeLayout commentLayout;
        TextView commentView;

    }

    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a newly inflated row gets its icon visibility set. That is enough because readOnly
        // never changes after construction, so recycled rows already carry the right state.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.basket_item, null);
            holder = new ViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.priceView = (TextView) convertView.findViewById(R.id.price);
            holder.quantityView = (TextView) convertView.findViewById(R.id.quantity);
            holder.totalView = (TextView) convertView.findViewById(R.id.total);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.plusButton = (ImageView) convertView.findViewById(R.id.plus);
            holder.minusButton = (ImageView) convertView.findViewById(R.id.mins);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
            holder.commentView = (TextView) convertView.findViewById(R.id.addedComment);
            holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.addedCommentLayout);

            if (readOnly) {
                holder.plusButton.setVisibility(View.INVISIBLE);
                holder.minusButton.setVisibility(View.INVISIBLE);
                holder.deleteButton.setVisibility(View.INVISIBLE);
            } else {
                holder.plusButton.setVisibility(View.VISIBLE);
                holder.minusButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are attached again on every getView, so a recycled row always acts on the
        // position it shows now.
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BasketLine holderItem = items.get(position);


                try {
                    // Takes the count view from the hosting activity when the static field is not
                    // yet set. A ClassCastException, thrown when the context is not an Activity,
                    // is caught and ignored.
                    if (MainPage.itemCountView == null)
                        MainPage.itemCountView = (TextView) ((Activity) context).findViewById(R.id.itemCount);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // A quantity above 1 is lowered by one. At 1 the tap goes to the delete
                // confirmation instead, so this path never leaves a line at quantity 0.
                if (holderItem.getQuantity() > 1) {

                    Double totalPrice = 0D;
                    // The running total is read from the displayed text. If that text cannot be
                    // parsed, the sum of the line totals (taken before this change) is used
                    // instead.
                    try {
                        totalPrice = Double.parseDouble(AppHelper.convertArabicDigits("" + BasketFragment.totalPriceView.getText()));
                    } catch (Exception e) {
                        for (BasketLine item : items) totalPrice += item.getTotal();   // the sum of the lines when the text cannot be read
                    }
                    // Only one unit price is taken off. For example, a shown total of 25.5 with a
                    // price of 4.25 gives 21.25, written with "0.##" as "21.25", while 20.0 would
                    // be written as "20".
                    totalPrice = totalPrice - items.get(position).getPrice();
                    BasketFragment.totalPriceView.setText("" + new DecimalFormat("0.##").format(totalPrice));

                    // The stored basket is lowered by one unit for this id before the in-memory
                    // line changes.
                    new AppHelper().decrementBasketItem(context, "" + items.get(position).getId());

                    holderItem.setQuantity(holderItem.getQuantity() - 1);
                    // The line total is recomputed from quantity times price. For example, going
                    // from 3 to 2 at 4.25 gives 8.5.
                    holderItem.setTotal(holderItem.getQuantity() * holderItem.getPrice());

                    items.set(position, holderItem);

                    // The main-page count is a count of units, not of lines, so it drops by one.
                    // For example, "5" becomes 4, and the basket header then reads "(4 " plus the
                    // products string plus ")".
                    int mainPageTotal = Integer.parseInt(AppHelper.convertArabicDigits("" + MainPage.itemCountView.getText())) - 1;

                    MainPage.itemCountView.setText("" + mainPageTotal);

                    BasketFragment.basketCountView.setText("(" + (mainPageTotal) + " " + context.getResources().getString(R.string.products) + ")");

                    BasketAdapter.this.notifyDataSetChanged();
                } else {
                    removeItem(position);
                }

            }
        });

        // Mirrors the minus handler but has no lower limit. It adds one unit price to the shown
        // total and one unit to both count views.
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (MainPage.itemCountView == null)
                        MainPage.itemCountView = (TextView) ((Activity) context).findViewById(R.id.itemCount);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                Double totalPrice = 0D;
                try {
                    totalPrice = Double.parseDouble(AppHelper.convertArabicDigits("" + BasketFragment.totalPriceView.getText()));
                } catch (Exception e) {
                    for (BasketLine item : items) totalPrice += item.getTotal();   // the sum of the lines when the text cannot be read
                }
                // For example, a shown total of 21.25 with a price of 4.25 gives 25.5.
                totalPrice = totalPrice + items.get(position).getPrice();
                BasketFragment.totalPriceView.setText("" + new DecimalFormat("0.##").format(totalPrice));

                BasketLine holderItem = items.get(position);
                holderItem.setQuantity(holderItem.getQuantity() + 1);
                holderItem.setTotal(holderItem.getQuantity() * holderItem.getPrice());

                items.set(position, holderItem);

                // Rows are redrawn before the count views change. The count views are not part of
                // the list, so this order does not affect what they show.
                BasketAdapter.this.notifyDataSetChanged();

                int mainPageTotal = Integer.parseInt(AppHelper.convertArabicDigits("" + MainPage.itemCountView.getText())) + 1;

                MainPage.itemCountView.setText("" + mainPageTotal);

                BasketFragment.basketCountView.setText("(" + (mainPageTotal) + " " + context.getResources().getString(R.string.products) + ")");

                // The stored basket is changed last, after the screen already shows the new
                // quantity.
                new AppHelper().addToBasket(context, "" + items.get(position).getId());

            }
        });

        // Tapping the comment area opens the comment editor for this row. In read-only mode the
        // editor opens with its input disabled.
        holder.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog(position);
            }
        });

        holder.titleView.setText(items.get(position).getName());

        // The literal string "null" marks a line with no comment. Such a line shows the
        // add_comment prompt instead.
        if (items.get(position).getComment().equals("null"))
            holder.commentView.setText(context.getResources().getString(R.string.add_comment));
        else
            holder.commentView.setText(items.get(position).getComment());

        // Price, quantity and line total use "0.#", one decimal place, with DecimalFormat's
        // default half-even rounding. For example, 4.25 shows as "4.2", while the shared total
        // view uses two decimals.
        holder.priceView.setText(new DecimalFormat("0.#").format(items.get(position).getPrice()) + " " + AppHelper.currency);
        holder.quantityView.setText("" + new DecimalFormat("0.#").format(items.get(position).getQuantity()));
        holder.totalView.setText(new DecimalFormat("0.#").format(items.get(position).getTotal()) + " " + AppHelper.currency);

        // With no image name, a placeholder is chosen by type: type 1 gets temp_item and any other
        // type gets temp_post.
        if (items.get(position).getImage().equals("")) {
            if (items.get(position).getType() == 1) {
                holder.imageView.setImageResource(R.drawable.temp_item);
            } else {
                holder.imageView.setImageResource(R.drawable.temp_post);
            }
        } else {
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Loads the image by name under the "posts_mid/" path, scaled to fill and crop the
            // view.
            new AppHelper().loadImage(context, holder.imageView, "posts_mid/" + items.get(position).getImage());
        }

        // Delete never removes a line at once. It always goes through the confirmation in
        // removeItem.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem(position);
            }
        });

        return convertView;
    }

    /**
     * Asks for confirmation, then removes the whole line. The label "yes" sits on the dialog's
     * cancel button, so the cancel listener is the one that deletes; no listener is attached to
     * the confirm ("no") button.
     */
    public void removeItem(final int position) {

        final SweetAlertDialog sDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
        sDialog.setTitleText(context.getResources().getString(R.string.want_delete));
        sDialog.setConfirmText(context.getResources().getString(R.string.no));
        sDialog.setCancelText(context.getResources().getString(R.string.yes));
        sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog pDialog) {

                // The count drops by the line's whole quantity. The sum is a double, hence the
                // cast, so a count of 7 with a quantity of 3 gives 4.
                int mainPageTotal = (int) (Integer.parseInt(AppHelper.convertArabicDigits("" + MainPage.itemCountView.getText())) - items.get(position).getQuantity());

                MainPage.itemCountView.setText("" + mainPageTotal);

                BasketFragment.basketCountView.setText("(" + (mainPageTotal) + " " + context.getResources().getString(R.string.products) + ")");

                // Parsed directly, without the line-sum fallback that the plus and minus handlers
                // use.
                Double totalPrice = Double.valueOf(Double.parseDouble(AppHelper.convertArabicDigits("" + BasketFragment.totalPriceView.getText())));
                double quantity = items.get(position).getQuantity();
                // Takes off price times quantity. For example, 30 minus 4.25 times 2 gives 21.5.
                totalPrice = totalPrice - (items.get(position).getPrice() * quantity);
                BasketFragment.totalPriceView.setText("" + new DecimalFormat("0.##").format(totalPrice));

                // The id is read from the list, so this must run before items.remove at this
                // position.
                new AppHelper().removeFromBasket(context, "" + items.get(position).getId());

                items.remove(position);

                BasketAdapter.this.notifyDataSetChanged();
                sDialog.cancel();
            }
        });
        sDialog.show();
    }

    /**
     * Opens a non-cancelable dialog with the comment layout, filled in with the existing comment
     * unless it is the "null" marker.
     */
    public void showCommentDialog(final int position) {

        View mView = LayoutInflater.from(context).inflate(R.layout.comment, null);

        final EditText commentInput = (EditText) mView.findViewById(R.id.comment);

        if (!items.get(position).getComment().equals("null")) {
            commentInput.setText(items.get(position).getComment());
        }

        if (readOnly) {

            commentInput.setEnabled(false);
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Animation_AppCompat_Dialog));

        mBuilder.setTitle("");
        mBuilder.setView(mView);
        // The positive button carries the cancel label and only closes the dialog. The negative
        // button carries the save label and stores the text.
        mBuilder.setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).setNegativeButton(context.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (readOnly)
                            return;   // an order's lines: the basket's comments stay as they are

                        // Replaces the comment on the in-memory line, redraws, then saves the same
                        // text for this id.
                        BasketLine holderItem = items.get(position);
                        holderItem.setComment("" + commentInput.getText());
                        items.set(position, holderItem);
                        notifyDataSetChanged();

                        new AppHelper().setBasketComment(context, "" + items.get(position).getId(), "" + commentInput.getText());
                    }
                });

        AlertDialog alertDialog = mBuilder.create();

        alertDialog.show();
        // The button colours are set after show(), because the dialog's buttons are only available
        // once it has been shown.
        alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));
        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));

    }

}
