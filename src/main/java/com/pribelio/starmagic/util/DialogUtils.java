package com.pribelio.starmagic.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pribelio.starmagic.R;

/**
 * The app's dialog factories. Each builds its dialog, shows it and returns it, so that the caller
 * can still change its views (found by id). A button's listener runs first, then the dialog closes;
 * the result of an input dialog is handed to the OK listener as the tag of the view it gets.
 */
public class DialogUtils {
    /** Whether an ad is shown in a dialog now; no ad is ever shown here. */
    public static boolean isAdShowing = false;

    /**
     * Every dialog uses the common_dialog style. Views are looked up by id in the given layout.
     */
    private static Dialog create(Context context, int layout) {
        Dialog dialog = new Dialog(context, R.style.common_dialog);
        dialog.setContentView(layout);
        return dialog;
    }

    /** Runs the listener (if any), then closes the dialog. */
    private static View.OnClickListener closing(final Dialog dialog, final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it can still read the dialog's views and
                // the tag of the clicked view.
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        };
    }

    private static void setText(Dialog dialog, int id, CharSequence text) {
        TextView view = (TextView) dialog.findViewById(id);
        view.setText(text);
        // Buttons are hidden this way too when their text is empty.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The common dialog: a title (hidden when empty), a message, OK and cancel. */
    private static Dialog common(Context context, String title, String message, boolean cancelable,
                                 View.OnClickListener ok, View.OnClickListener cancel) {
        Dialog dialog = create(context, R.layout.dialog_common);
        setText(dialog, R.id.dialog_title, title);
        setText(dialog, R.id.dialog_content, message);
        // Both buttons always close the dialog, with or without a listener.
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(closing(dialog, ok));
        dialog.findViewById(R.id.bt_dialog_cancel).setOnClickListener(closing(dialog, cancel));
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private static Dialog shown(Dialog dialog) {
        dialog.show();
        return dialog;
    }

    public static Dialog createTipDialog(Context context, String title, String message, boolean cancelable,
                                         View.OnClickListener ok) {
        // The cancel button stays visible. With no listener it only closes the dialog.
        return shown(common(context, title, message, cancelable, ok, null));
    }

    public static Dialog createTipDialogWithCancel(Context context, String title, String message, boolean cancelable,
                                                   boolean cancelOnTouchOutside, View.OnClickListener ok,
                                                   View.OnClickListener cancel) {
        Dialog dialog = common(context, title, message, cancelable, ok, cancel);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return shown(dialog);
    }

    public static Dialog createTipDialogWithKey(Context context, String title, String message, boolean cancelable,
                                                boolean cancelOnTouchOutside, View.OnClickListener ok,
                                                View.OnClickListener cancel, DialogInterface.OnKeyListener keyListener,
                                                boolean hideTitle) {
        // A null title hides the title row through setText.
        Dialog dialog = common(context, hideTitle ? null : title, message, cancelable, ok, cancel);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnKeyListener(keyListener);
        return shown(dialog);
    }

    /** A tip with its own button texts; an empty text hides its button. */
    public static Dialog createFullTipDialog(Context context, String title, String message, String okText,
                                             String cancelText, View.OnClickListener ok, View.OnClickListener cancel,
                                             DialogInterface.OnKeyListener keyListener, boolean cancelable) {
        Dialog dialog = common(context, title, message, cancelable, ok, cancel);
        // Set after common, so these texts replace the layout's button texts. An empty text hides
        // the button.
        setText(dialog, R.id.bt_dialog_ok, okText);
        setText(dialog, R.id.bt_dialog_cancel, cancelText);
        dialog.setOnKeyListener(keyListener);
        return shown(dialog);
    }

    /** A message with an OK button only. */
    public static Dialog createMessageDialog(Context context, String message, boolean cancelable,
                                             View.OnClickListener ok) {
        Dialog dialog = common(context, null, message, cancelable, ok, null);
        // Hidden rather than left without a listener, so OK is the only way to close by button.
        dialog.findViewById(R.id.bt_dialog_cancel).setVisibility(View.GONE);
        return shown(dialog);
    }

    /** A message that the given key listener handles; OK closes it. */
    public static Dialog createKeyDialog(Context context, String message, DialogInterface.OnKeyListener keyListener) {
        // Not cancelable, so the back key does not close the dialog. Keys go to the key listener.
        Dialog dialog = createMessageDialog(context, message, false, null);
        dialog.setOnKeyListener(keyListener);
        return dialog;
    }

    /** A question with two answers. */
    public static Dialog createChoiceDialog(Context context, String title, String message, boolean cancelable,
                                            View.OnClickListener ok, View.OnClickListener cancel) {
        return shown(common(context, title, message, cancelable, ok, cancel));
    }

    /** A text field ({@code dialog_edit}) holding {@code content}. */
    public static Dialog createInputWithTitleDialog(Context context, String title, String content,
                                                    final View.OnClickListener ok, View.OnClickListener cancel) {
        Dialog dialog = common(context, title, null, true, ok, cancel);
        final EditText edit = (EditText) dialog.findViewById(R.id.dialog_edit);
        edit.setVisibility(View.VISIBLE);
        if (content != null) {
            edit.setText(content);
            // The cursor goes after the existing text.
            edit.setSelection(content.length());
        }
        // This replaces the OK listener set in common. The text is stored as the tag before the
        // caller's listener reads it.
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(closing(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(edit.getText().toString());
                if (ok != null) {
                    ok.onClick(v);
                }
            }
        }));
        return shown(dialog);
    }

    /**
     * The cancel listener comes before the OK listener here, unlike the other factories.
     */
    public static Dialog createRatingDialog(Context context, View.OnClickListener cancel, View.OnClickListener ok) {
        Dialog dialog = common(context, context.getString(R.string.rating_dialog_title),
                context.getString(R.string.rating_dialog_message), true, ok, cancel);
        ((Button) dialog.findViewById(R.id.bt_dialog_ok)).setText(R.string.rating_dialog_ok);
        return shown(dialog);
    }

    /** Offers the vault app: OK opens its page at {@code url}. */
    public static Dialog createGalleryVaultDialog(final Context context, int titleRes, int messageRes, int okTextRes,
                                                  final String url, final View.OnClickListener ok) {
        Dialog dialog = common(context, context.getString(titleRes), context.getString(messageRes), true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The caller's listener runs before the page opens. Closing follows
                        // through the closing wrapper in common.
                        if (ok != null) {
                            ok.onClick(v);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Needed when the context is not an activity. Starting from a plain
                        // context needs a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }, null);
        ((Button) dialog.findViewById(R.id.bt_dialog_ok)).setText(okTextRes);
        return shown(dialog);
    }

    /** Not enough space for the export; OK takes the user to edit the project down. */
    public static Dialog createShareSdCardNotEnoughDialog(Context context, String sizeInfo, View.OnClickListener ok) {
        return shown(common(context, context.getString(R.string.sd_card_not_enough_title), sizeInfo, true, ok, null));
    }

    /** The chat-share offer that removes the watermark. */
    public static Dialog createWeixinShareDialog(Context context, View.OnClickListener share, int type) {
        Dialog dialog = common(context, context.getString(R.string.remove_watermark_title),
                context.getString(R.string.remove_watermark_by_share), true, share, null);
        ((Button) dialog.findViewById(R.id.bt_dialog_ok)).setText(R.string.share);
        return shown(dialog);
    }

    /**
     * The export quality choice: rows ll_fast_mode, ll_HD_mode and, when items[0] says so, the
     * 1080p row ("1080" plain, "1080_pro" with the Pro mark). The listener gets the row clicked.
     */
    public static Dialog createShareExportTypeDialog(Context context, String[] items, View.OnClickListener click) {
        Dialog dialog = create(context, R.layout.dialog_export_type);
        // Null or empty items show neither 1080p row. At most one of the two rows is ever shown.
        String first = items != null && items.length > 0 ? items[0] : "";
        dialog.findViewById(R.id.ll_1080HD_mode).setVisibility("1080".equals(first) ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.ll_1080HD_mode_pro).setVisibility("1080_pro".equals(first) ? View.VISIBLE : View.GONE);
        // The listener goes on all four rows, hidden or not. The caller tells them apart by the
        // clicked view's id.
        for (int id : new int[]{R.id.ll_1080HD_mode, R.id.ll_1080HD_mode_pro, R.id.ll_HD_mode, R.id.ll_fast_mode}) {
            dialog.findViewById(id).setOnClickListener(click);
        }
        return shown(dialog);
    }

    /** The export quality choice with the chat-share row of the first export. */
    public static Dialog createShareExportWithAdDialog(Context context, String[] items, View.OnClickListener click,
                                                       View.OnClickListener shareClick) {
        Dialog dialog = createShareExportTypeDialog(context, items, click);
        View share = dialog.findViewById(R.id.ll_weixin_share);
        // The share row is hidden in the layout until this call.
        share.setVisibility(View.VISIBLE);
        share.setOnClickListener(shareClick);
        return dialog;
    }

    /**
     * Start and end times (ms) typed in seconds. The start stays within min..max; with a fixed
     * length the end is start + length, otherwise it stays after the start and within max. The OK
     * listener gets int[]{start, end} as the tag of its view. The type names the asking screen
     * (7 music, 10 effect, 13 voice-over).
     */
    public static Dialog createDurationInputDialogFull(Context context, final View.OnClickListener ok,
                                                       View.OnClickListener cancel, final int min, final int max,
                                                       int current, int start, int end, final boolean fixedLength,
                                                       final int length, int type) {
        // No OK listener is given here, because it is replaced below once the fields exist.
        final Dialog dialog = common(context, context.getString(R.string.duration_input_title), null, true, null, cancel);
        final EditText startEdit = (EditText) dialog.findViewById(R.id.dialog_edit);
        final EditText endEdit = (EditText) dialog.findViewById(R.id.dialog_edit_end);
        startEdit.setVisibility(View.VISIBLE);
        // Milliseconds are shown as seconds with one decimal, e.g. 2500 as 2.5.
        startEdit.setText(NumberUtil.formatOneDecimal(start / 1000f));
        endEdit.setText(NumberUtil.formatOneDecimal(end / 1000f));
        endEdit.setVisibility(fixedLength ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that does not parse counts as 0 ms, so the start becomes min.
                int s = Math.max(min, Math.min(max, seconds(startEdit)));
                // The end is at least 100 ms after the start and at most max. For min 0, max
                // 30000, start "2.5" and end "1", the result is {2500, 2600}. A fixed length is
                // added without the max limit, and the end field is ignored.
                int e = fixedLength ? s + length : Math.max(s + 100, Math.min(max, seconds(endEdit)));
                v.setTag(new int[]{s, e});
                if (ok != null) {
                    ok.onClick(v);
                }
                // The tag is set and the listener runs before the dialog closes.
                dialog.dismiss();
            }
        });
        return shown(dialog);
    }

    private static int seconds(EditText edit) {
        try {
            // Seconds are rounded to whole milliseconds, e.g. "12.34" gives 12340.
            return Math.round(Float.parseFloat(edit.getText().toString().trim()) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // the editor's settings dialogs

    /** The clip duration slider: select_duration_textview, seekbar_duration_bottom, OK. */
    public static Dialog createDurationSettingDialog(Context context, View.OnClickListener ok) {
        Dialog dialog = create(context, R.layout.dialog_duration_setting);
        // The slider is wired by the caller through the returned dialog.
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(closing(dialog, ok));
        return shown(dialog);
    }

    /** A duration typed in dialog_edit, with iv_minus and iv_plus. */
    public static Dialog createInputDurationDialog(Context context, View.OnClickListener ok, View.OnClickListener cancel) {
        Dialog dialog = create(context, R.layout.dialog_input_duration);
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(closing(dialog, ok));
        dialog.findViewById(R.id.bt_dialog_cancel).setOnClickListener(closing(dialog, cancel));
        return shown(dialog);
    }

    /** The video mode choice: wide, square and vertical rows and OK; the caller wires them. */
    public static Dialog createResolutionDialog(Context context) {
        return shown(create(context, R.layout.dialog_resolution));
    }

    /**
     * The background choice: radio buttons rb_0 (blur), rb_1 (white), rb_2 (black) in rg_group,
     * one checked by index, and the colour grid. OK hands the checked button's id (-1 for none) to
     * the listener as the tag of its view.
     */
    public static Dialog createBgColorSelectDialog(Context context, int checkedIndex, BaseAdapter adapter,
                                                   AdapterView.OnItemClickListener itemClick,
                                                   View.OnClickListener cancel, final View.OnClickListener ok) {
        final Dialog dialog = create(context, R.layout.dialog_bg_color_select);
        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rg_group);
        int[] buttons = {R.id.rb_0, R.id.rb_1, R.id.rb_2};
        // An index outside 0..2 leaves the radio buttons as the layout has them.
        if (checkedIndex >= 0 && checkedIndex < buttons.length) {
            ((RadioButton) dialog.findViewById(buttons[checkedIndex])).setChecked(true);
        }
        GridView grid = (GridView) dialog.findViewById(R.id.gv_bg_color);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(itemClick);
        dialog.findViewById(R.id.bt_dialog_cancel).setOnClickListener(closing(dialog, cancel));
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is a view id (rb_0, rb_1 or rb_2), not an index, and -1 when nothing is
                // checked.
                v.setTag(group.getCheckedRadioButtonId());
                if (ok != null) {
                    ok.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return shown(dialog);
    }

    /**
     * A theme's title and tail texts (a null text hides its row) and whether each is shown as a
     * clip of its own. OK hands Object[]{title, tail, titleFlag, tailFlag} to the listener as the
     * tag of its view.
     */
    public static Dialog createThemeTitleInputDialog(Context context, final View.OnClickListener ok,
                                                     View.OnClickListener cancel, String title, String tail,
                                                     boolean titleFlag, boolean tailFlag) {
        final Dialog dialog = create(context, R.layout.dialog_theme_title);
        final EditText titleEdit = (EditText) dialog.findViewById(R.id.et_theme_title);
        final EditText tailEdit = (EditText) dialog.findViewById(R.id.et_theme_tail);
        final CheckBox titleCheck = (CheckBox) dialog.findViewById(R.id.cb_theme_title);
        final CheckBox tailCheck = (CheckBox) dialog.findViewById(R.id.cb_theme_tail);
        // A hidden row still has its field. Its text comes back as an empty string in the tag.
        dialog.findViewById(R.id.ll_theme_title).setVisibility(title == null ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.ll_theme_tail).setVisibility(tail == null ? View.GONE : View.VISIBLE);
        titleEdit.setText(title);
        tailEdit.setText(tail);
        titleCheck.setChecked(titleFlag);
        tailCheck.setChecked(tailFlag);
        dialog.findViewById(R.id.bt_dialog_cancel).setOnClickListener(closing(dialog, cancel));
        dialog.findViewById(R.id.bt_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are stored boxed as Boolean, in the order title, tail, titleFlag,
                // tailFlag.
                v.setTag(new Object[]{titleEdit.getText().toString(), tailEdit.getText().toString(),
                        titleCheck.isChecked(), tailCheck.isChecked()});
                if (ok != null) {
                    ok.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return shown(dialog);
    }
}
