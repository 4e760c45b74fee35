/*
 * Binds a list of media-file records, each a string map, into list rows in one of two modes. The
 * first is a studio list whose rows open, share, delete or rename their file. The second is a pick
 * list whose row tap returns the file to the calling activity as its result. getView recycles rows
 * through holder objects: it attaches click listeners once per new row, then re-tags the views
 * with the current row's path and position on every bind so the listeners act on the item the row
 * now shows. The more button opens a popup that leads to confirmDelete or showRenameDialog, which
 * change the file on disk and then patch the list through removeItem or updateItem.
 */
package com.pribelio.starmagic.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.slideshow.activity.MainActivity;
import com.pribelio.starmagic.slideshow.activity.ShareActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.xvideostudio.videoeditor.activity.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import hl.productor.fxlib.MediaPin;

/**
 * Rows are addressed only by list position, which the view tags and dialog callbacks carry around.
 */
public class MyStudioAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Stored by reference, so removeItem and updateItem change the caller's list as well; each map
     * is read through the keys path, name, lastmodified, size and isSelect.
     */
    private List<HashMap<String, String>> items;
    public ImageLoader imageLoader;
    Context context;
    /**
     * Set once in the constructor and never changed here, which lets getView cast a recycled row's
     * tag to the holder type of that mode.
     */
    private DisplayMode mode;
    /**
     * Unboxed in getView whenever the mode is Normal, so it must be non-null then; when true, rows
     * whose isSelect is "1" show the selection backdrop.
     */
    private Boolean selectable;
    /**
     * Holds the most recently opened popup; each press of a more button replaces it.
     */
    private PopupMenu popupMenu;

    /**
     * Normal shows the studio list with share and more buttons; ClientShare shows a plain pick
     * list that returns the tapped file to its caller.
     */
    public enum DisplayMode {
        ClientShare,
        Normal,
    }

    public MyStudioAdapter(Context context, List<HashMap<String, String>> items,
                           DisplayMode mode, Boolean selectable) {
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
        this.items = items;
        this.context = context;
        this.selectable = selectable;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Out-of-range positions are ignored without notice; a valid removal refreshes the list, and
     * every later row moves up by one.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Edits the existing map in place, so anything else holding that map sees the new name and
     * path.
     */
    public void updateItem(int position, String name, String path) {
        if (position >= 0 && position < items.size()) {
            items.get(position).put("name", name);
            items.get(position).put("path", path);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can be told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // lastmodified is parsed as a number on every bind, so each item needs a numeric
        // millisecond value; isSelect is needed when the list is selectable.
        HashMap<String, String> item = items.get(position);
        String path = item.get("path");
        String name = FileUtil.getFileNameWithoutExtension(item.get("name"));
        String lastmodified = item.get("lastmodified");
        String size = item.get("size");
        String adType = item.get("adType");
        String isSelect = item.get("isSelect");
        MyStudioHolder myStudioHolder = null;
        ShareHolder shareHolder = null;

        // Only a fresh Normal-mode row gets its holder and listeners built; those listener objects
        // then serve whichever item the recycled row later shows.
        if (convertView == null && mode == DisplayMode.Normal) {
            convertView = inflater.inflate(R.layout.mystudio_listview_item,
                    null);
            myStudioHolder = new MyStudioHolder();
            myStudioHolder.selectBackView = (LinearLayout) convertView
                    .findViewById(R.id.selectBackView);

            myStudioHolder.contentLayout = (RelativeLayout) convertView
                    .findViewById(R.id.ll_my_studo);

            myStudioHolder.thumbLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rela_thumb);
            myStudioHolder.thumbImage = (ImageView) convertView
                    .findViewById(R.id.iv_thumb);
            // The view id is used only as a tag key; ItemClickListener reads the path back with
            // the same key.
            myStudioHolder.thumbImage.setTag(R.id.iv_state_icon, path);
            myStudioHolder.thumbImage.setOnClickListener(new ItemClickListener());
            myStudioHolder.stateIcon = (ImageView) convertView
                    .findViewById(R.id.iv_state_icon);
            myStudioHolder.stateIcon.setTag(R.id.iv_state_icon, path);
            myStudioHolder.stateIcon.setOnClickListener(new ItemClickListener());
            myStudioHolder.moreMenu = (RelativeLayout) convertView
                    .findViewById(R.id.rl_more_menu);
                // Path and position ride on the more button so the popup can tell delete and
                // rename which file and row to act on.
                myStudioHolder.moreMenu.setTag(R.id.rl_more_menu, path);
                myStudioHolder.moreMenu.setTag(R.id.iv_share,position);
                myStudioHolder.moreMenu.setOnClickListener(new MoreClickListener());


            myStudioHolder.shareButton = (ImageView) convertView.findViewById(R.id.iv_share);
            myStudioHolder.shareButton.setVisibility(View.VISIBLE);
            // The keys are crossed relative to the more button: path sits under iv_share and
            // position under iv_state_icon, matching what ShareClickListener reads.
            myStudioHolder.shareButton.setTag(R.id.iv_share, path);
            myStudioHolder.shareButton.setTag(R.id.iv_state_icon, position);
            myStudioHolder.shareButton.setOnClickListener(new ShareClickListener());

            myStudioHolder.titleText = (TextView) convertView
                    .findViewById(R.id.tv_title);
            myStudioHolder.timeText = (TextView) convertView.findViewById(R.id.tv_time);


            myStudioHolder.adFrame = (FrameLayout) convertView
                    .findViewById(R.id.fl_ad);
            myStudioHolder.adLayout = (RelativeLayout) convertView.findViewById(R.id.rl_ad);
            myStudioHolder.adCover = (ImageView) convertView.findViewById(R.id.iv_ad_cover);
            myStudioHolder.adName = (TextView) convertView.findViewById(R.id.tv_ad_name);
            myStudioHolder.adPaper = (TextView) convertView.findViewById(R.id.tv_ad_paper);
            myStudioHolder.adActionButton = (Button) convertView.findViewById(R.id.btn_ad_action);
            convertView.setTag(myStudioHolder);
        } else if (convertView != null && mode == DisplayMode.Normal) {
            myStudioHolder = (MyStudioHolder) convertView.getTag();
            myStudioHolder.thumbLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rela_thumb);
            myStudioHolder.thumbImage.setTag(R.id.iv_state_icon, path);
            myStudioHolder.stateIcon.setTag(R.id.iv_state_icon, path);
            myStudioHolder.moreMenu.setTag(R.id.rl_more_menu, path);
            myStudioHolder.moreMenu.setTag(R.id.iv_share,position);
            myStudioHolder.shareButton.setVisibility(View.VISIBLE);
            // The share button's path and position tags are refreshed too, so ShareClickListener
            // reads the current item.
            myStudioHolder.shareButton.setTag(R.id.iv_share, path);
            myStudioHolder.shareButton.setTag(R.id.iv_state_icon, position);
        }
        // This check follows the Normal block, which has already filled convertView in Normal
        // mode, so only ClientShare rows are built here.
        if (convertView == null && mode == DisplayMode.ClientShare) {
            convertView = inflater.inflate(R.layout.share_tutorail_item, null);
            shareHolder = new ShareHolder();
            // The whole row is clickable, and the listener finds the file through the row's
            // ShareHolder tag instead of a view tag.
            convertView.setOnClickListener(new ItemClickListener());
            shareHolder.thumbImage = (ImageView) convertView
                    .findViewById(R.id.iv_thumb_Content);
            shareHolder.nameText = (TextView) convertView
                    .findViewById(R.id.sharevideo_name);
            shareHolder.sizeText = (TextView) convertView
                    .findViewById(R.id.sharevideo_Size);
            shareHolder.createTimeText = (TextView) convertView
                    .findViewById(R.id.sharevideo_CreateTime);
            shareHolder.path = path;
            convertView.setTag(shareHolder);
        } else if (convertView != null && mode == DisplayMode.ClientShare) {
            shareHolder = (ShareHolder) convertView.getTag();
            // Refreshed on reuse so a tap returns the file now shown, not the one the row was
            // first built for.
            shareHolder.path = path;
        }

        if (mode == DisplayMode.Normal) {

            // Each Normal bind shows the content and hides the ad frame; the other ad views are
            // never filled here.
            myStudioHolder.contentLayout.setVisibility(View.VISIBLE);
            myStudioHolder.adFrame.setVisibility(View.GONE);

            imageLoader.displayImage(path, myStudioHolder.thumbImage,
                    "my_studio_videos");

            // Shown in the default time zone as month/day/year, then three spaces, then hours and
            // minutes on a 24-hour clock.
            long timeStemp = Long.parseLong(lastmodified);
            Date date = new Date(timeStemp);
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy   HH:mm");
            myStudioHolder.timeText.setText(format.format(date));
            myStudioHolder.titleText.setText(name);

        } else if (mode == DisplayMode.ClientShare) {
            // Striped rows: an odd position such as 3 gets the opaque light grey 0xFFF9F9F9, and
            // an even one such as 0 gets opaque white.
            if (position % 2 != 0) {
                convertView.setBackgroundColor(0xFFF9F9F9);
            } else {
                convertView.setBackgroundColor(0xFFFFFFFF);
            }
            imageLoader.displayImage(path, shareHolder.thumbImage,
                    "video");
            shareHolder.nameText.setText(name);
            shareHolder.sizeText.setText(size);
            long timeStemp = Long.parseLong(lastmodified);
            Date date = new Date(timeStemp);
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy   HH:mm");
            shareHolder.createTimeText.setText(format.format(date));
        }

        if (mode == DisplayMode.Normal) {
            // Hidden first so a recycled row never keeps an earlier item's highlight when the list
            // is not selectable.
            myStudioHolder.selectBackView.setVisibility(View.GONE);
            if (selectable) {
                if (isSelect.equals("1")) {
                    myStudioHolder.selectBackView
                            .setVisibility(View.VISIBLE);
                } else {
                    myStudioHolder.selectBackView
                            .setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    private void showMoreMenu(final View view) {
        // Anchored to the pressed more button; item ids 1 and 2 are the keys the switch below
        // matches.
        popupMenu = new PopupMenu(context, view, Gravity.RIGHT|Gravity.TOP);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 1, 0, context.getResources().getString(R.string.delete));
        menu.add(0, 2, 1, context.getResources().getString(R.string.rename));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Logger.logInfoWithContext("cxs", context, "CLICK_MYSTUDIO_PAGE_MORE_DELETE");
                        // The tags are read from the anchor view when the choice is made, so they
                        // name the item bound to that row at that moment.
                        String path= (String) ((RelativeLayout) view).getTag(R.id.rl_more_menu);
                        int position=(int) ((RelativeLayout) view).getTag(R.id.iv_share);
                        confirmDelete(context,position,path,MyStudioAdapter.this);
                        break;
                    case 2:
                        Logger.logInfoWithContext("cxs", context, "CLICK_MYSTUDIO_PAGE_MORE_RENAME");
                        String path1= (String) ((RelativeLayout) view).getTag(R.id.rl_more_menu);
                        int position1=(int) ((RelativeLayout) view).getTag(R.id.iv_share);
                        showRenameDialog(context,position1,path1,MyStudioAdapter.this);
                        break;
                }
                // Returning false tells the popup the click was not consumed; the chosen dialog
                // has already been started above.
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Attached only to the more button, whose path and position tags showMoreMenu reads.
     */
    class MoreClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Logger.logInfoWithContext("cxs", context, "CLICK_MYSTUDIO_PAGE_MORE_BUTTON");
            showMoreMenu(view);
        }
    }

    /**
     * Attached to the thumbnail and state icon in Normal mode and to the whole row in ClientShare
     * mode; the mode decides what a tap does.
     */
    class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (mode == DisplayMode.Normal) {
                // Only the two image views play the file; any other view is ignored in Normal
                // mode.
                if (view instanceof ImageView) {
                    // The player release runs on its own thread, so it may still be running when
                    // the viewer activity starts.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            MediaPin.releaseMediaPlayer();
                        }
                    }).start();

                    String item = ((String) ((ImageView) view).getTag(R.id.iv_state_icon));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String type = ((Tools.getMediaType(item)) == 0 ? "video/*"
                            : "audio/*");
                    Uri u = Uri.parse("file://" + item);
                    intent.setDataAndType(u, type);
                    context.startActivity(intent);
                }

            } else if (mode == DisplayMode.ClientShare) {
                // Hand the chosen file back to the calling activity
                Bundle bundleThanks = new Bundle();
                // The context is cast to Activity below, so this mode requires an Activity
                // context; the result carries a fixed results extra and the file as the intent's
                // data.
                bundleThanks.putString("results", "Thanks Thanks");
                Intent mIntent = new Intent();
                mIntent.putExtras(bundleThanks);
                Uri u = Uri.parse("file://"
                        + ((ShareHolder) view.getTag()).path);
                mIntent.setData(u);
                ((Activity) context).setResult(Activity.RESULT_OK, mIntent);
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Launches the share screen with the row's path and position plus fixed export flags, then
     * resets the application's shareState to 0.
     */
    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Logger.logInfoWithContext("cxs", context, "CLICK_MYSTUDIO_PAGE_SHARE_BUTTON");
            // The keys are read crossed, the same way getView writes them on the share button.
            String path = ((String) ((ImageView) view).getTag(R.id.iv_share));
            int position = ((int) ((ImageView) view).getTag(R.id.iv_state_icon));

            Intent intent = new Intent();
            intent.setClass(context, ShareActivity.class);
            intent.putExtra("tag", 4);
            intent.putExtra("path", path);
            intent.putExtra("exporttype", "3");
            intent.putExtra("path", path);
            intent.putExtra("position",position);
            intent.putExtra("enableads", false);
            intent.putExtra("export2share", false);
            context.startActivity(intent);
            VideoEditorApplication.shareState = 0;
        }
    }

    /**
     * One per Normal-mode row, kept as the row's tag; of the ad fields, only adFrame is touched by
     * this adapter.
     */
    class MyStudioHolder {
        public RelativeLayout thumbLayout;
        public ImageView thumbImage;
        public ImageView stateIcon;
        public RelativeLayout moreMenu;
        public ImageView shareButton;
        public TextView titleText;
        public TextView timeText;
        public LinearLayout selectBackView;
        public RelativeLayout contentLayout;
        public FrameLayout adFrame;
        public RelativeLayout adLayout;
        public ImageView adCover;
        public TextView adName;
        public TextView adPaper;
        public Button adActionButton;

    }

    /**
     * One per ClientShare row; unlike MyStudioHolder it also keeps the row's file path, which
     * ItemClickListener returns.
     */
    class ShareHolder {
        public ImageView thumbImage;
        public TextView nameText;
        public TextView sizeText;
        public TextView createTimeText;
        public String path;
    }

    /**
     * The target adapter, position and path are passed in, as taken from the popup's tags.
     */
    public void confirmDelete(final Context context, final int position,final String path,final MyStudioAdapter adapter) {
        DialogUtils.createTipDialog(context,context.getString(R.string.sure_delete),context.getString(R.string.sure_delete_file),false,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when the dialog's confirm action is pressed: the file is deleted, its
                // row removed, the media scanner run on that path, and two static fields on
                // MainActivity updated.
                FileUtil.deleteFile(path);
                adapter.removeItem(position);
                new MediaScanner(context, new File(path));
                MainActivity.studioListChanged = true;
                MainActivity.loadType = "";
            }
        });
    }

    public void showRenameDialog(final Context context, final int position, final String path, final MyStudioAdapter adapter) {
        // Builds an input dialog and wires only its OK button; the new name comes from the
        // dialog's edit field.
        final Dialog dialog = DialogUtils.createInputWithTitleDialog(context, context.getString(R.string.rename_dialog_title), null, null, null);
        final EditText renameEditText = (EditText) dialog.findViewById(R.id.dialog_edit);
        Button button = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String text = renameEditText.getText().toString();
                // An empty entry changes nothing on disk and shows a toast instead.
                if(!TextUtils.isEmpty(text)){
                    String new_path="";
                    String extion= FileUtil.getExtension(path);
                    // The old extension is kept and the typed text becomes the base name, so
                    // renaming /x/clip.mp4 to trip gives /x/trip.mp4.
                    new_path =FileUtil.getParentPath(path)+ File.separator+text+"."+extion;
                    FileUtil.renameFile(path, new_path);
                    // The row's name becomes the typed text and its path the new one, so the next
                    // bind shows the new title and tags.
                    adapter.updateItem(position, text, new_path);
                    new MediaScanner(context, new File(path));
                    // The same pair of MainActivity fields is set here as after a delete.
                    MainActivity.studioListChanged = true;
                    MainActivity.loadType = "";
                }else {
                    ToastHelperV2.show(MyStudioAdapter.this.context.getResources().getString(R.string.rename_no_text));
                }
                // Dismissed on both branches, so an empty entry still closes the dialog after the
                // toast.
                dialog.dismiss();
            }
        });
    }
}
