package cn.allezo.camera.device.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.cameradv.R;

public class SnapProgressDialog extends Dialog {

    /**
     * The dialog itself, which the instance methods below act on. No static field holds a dialog,
     * so a finished activity is not kept alive by its last one.
     */
    private SnapProgressDialog customProgressDialog = this;
    private Context context = null;

    public SnapProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public SnapProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each call builds a new dialog, and the layout is set before returning so that setMessage can
     * find its text view.
     */
    public static SnapProgressDialog createDialog(final Context context) {
        SnapProgressDialog customProgressDialog = new SnapProgressDialog(context, R.style.SnapCustomProgressDialog);
        customProgressDialog.setContentView(R.layout.customprogressdialog);
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return customProgressDialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (customProgressDialog == null) {
            return;
        }
        ImageView imageView = (ImageView) customProgressDialog.findViewById(R.id.SnaploadingImageView);
        // The loading image's background must be an AnimationDrawable. It is started once the
        // window has focus, because starting it before the view is attached to a window has no
        // effect.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();
    }

    public SnapProgressDialog setTitile(String strTitle) {
        return customProgressDialog;
    }

    public SnapProgressDialog setMessage(String strMessage) {
        TextView tvMsg = (TextView) customProgressDialog.findViewById(R.id.id_tv_loadingmsg);

        // If the layout has no message view, the text is skipped; either way the shared dialog is
        // returned for chaining.
        if (tvMsg != null) {
            tvMsg.setText(strMessage);
        }

        return customProgressDialog;
    }

}
