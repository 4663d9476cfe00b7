/*
 * Builds and shows untitled dialogs from app layouts and returns them, so callers can hold on to
 * them and pass them back in later. Each method creates a new non-cancelable Dialog or reuses the
 * one given, inflates a fresh layout into it, and wires its buttons. It shows the dialog only when
 * the activity is not finishing, then clears the window background. The three permission methods
 * all delegate to buildPermissionDialog with different flags. Action and settings dialogs dismiss
 * themselves and fire an Intent; the others leave dismissal to the caller's listeners.
 */
package com.quavora.assessment.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quavora.assessment.R;

/**
 * Utility class for showing various dialogs (permission, explanation, message, etc.).
 */
public class DialogHelper {

    /**
     * Shows the combined permission section, with no online-mode link.
     */
    public static Dialog showPermissionDialog(final Activity activity, Dialog existingDialog,
                                              View.OnClickListener onClickListener) {
        return buildPermissionDialog(activity, existingDialog, onClickListener, false, false, null);
    }

    /**
     * Shows only the phone-permission section, plus the online-mode link wired to onlineListener.
     */
    public static Dialog showPermissionDialogOnline(final Activity activity, Dialog existingDialog,
                                                    View.OnClickListener onClickListener,
                                                    View.OnClickListener onlineListener) {
        return buildPermissionDialog(activity, existingDialog, onClickListener, true, false, onlineListener);
    }

    /**
     * Shows only the overlay-permission section, with no online-mode link.
     */
    public static Dialog showOnlinePermissionDialog(final Activity activity, Dialog existingDialog,
                                                    View.OnClickListener onClickListener) {
        return buildPermissionDialog(activity, existingDialog, onClickListener, false, true, null);
    }

    /**
     * Both flags may be true, which shows both single sections and hides the combined one. A null
     * onlineModeClick hides the online-mode link. The OK listener is attached as given, and the
     * dialog is not dismissed here.
     */
    public static Dialog buildPermissionDialog(final Activity activity, Dialog existingDialog,
                                               View.OnClickListener onClickListener,
                                               boolean onlyPhonePermission,
                                               boolean onlyOverlayPermission,
                                               View.OnClickListener onlineModeClick) {
        Dialog permissionDialog;
        // Title removal and non-cancelable mode are applied only to a new Dialog.
        // requestWindowFeature must run before any content is set, and a reused dialog already has
        // its content.
        if (existingDialog == null) {
            permissionDialog = new Dialog(activity);
            permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            permissionDialog.setCancelable(false);
        } else {
            permissionDialog = existingDialog;
        }

        // A fresh view replaces the old content on every call, so listeners from an earlier call
        // are dropped.
        View view = View.inflate(activity, R.layout.permission_message_dialog, null);
        permissionDialog.setContentView(view);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(onClickListener);

        // Single-permission sections are hidden unless requested; the combined section is shown otherwise
        int visiblePhonePermission = View.GONE;
        int visibleOverlayPermission = View.GONE;
        int visibleAllPermission = View.VISIBLE;

        if (onlyPhonePermission) {
            visiblePhonePermission = View.VISIBLE;
            visibleAllPermission = View.GONE;
        }

        if (onlyOverlayPermission) {
            visibleOverlayPermission = View.VISIBLE;
            visibleAllPermission = View.GONE;
        }

        TextView onlineMode = view.findViewById(R.id.txt_online_mode);
        if (onlineModeClick != null) {
            onlineMode.setVisibility(View.VISIBLE);
            onlineMode.setOnClickListener(onlineModeClick);
        } else {
            onlineMode.setVisibility(View.GONE);
        }

        TextView permissionExplanation = view.findViewById(R.id.tv_permission_exp);
        // Quantity 1 selects the singular plural form when a single permission is requested, and 4
        // selects the plural form. The button text below uses the same rule.
        permissionExplanation.setText(activity.getResources()
                .getQuantityString(R.plurals.txt_permission_explanation,
                        (onlyPhonePermission || onlyOverlayPermission) ? 1 : 4));

        okButton.setText(activity.getResources().getQuantityString(R.plurals.action_accept_permissions,
                (onlyPhonePermission || onlyOverlayPermission) ? 1 : 4));

        view.findViewById(R.id.phone_permission).setVisibility(visiblePhonePermission);
        view.findViewById(R.id.overlay_permission).setVisibility(visibleOverlayPermission);
        view.findViewById(R.id.all_permissions).setVisibility(visibleAllPermission);

        // A finishing activity gets the built dialog back unshown, with its window untouched.
        if (activity.isFinishing()) {
            return (permissionDialog);
        }
        permissionDialog.show();

        // Sizing and the transparent background are applied after show(). With the default dialog
        // background cleared, the inflated layout is what remains visible.
        Window window = permissionDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return (permissionDialog);
    }

    /**
     * Shows the message with a single OK button. Dismissal is left to onClickListener.
     */
    public static Dialog showExplanationDialog(Activity activity, Dialog existingDialog,
                                               String message, View.OnClickListener onClickListener) {
        Dialog explanationDialog;
        if (existingDialog == null) {
            explanationDialog = new Dialog(activity);
            explanationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            explanationDialog.setCancelable(false);
        } else {
            explanationDialog = existingDialog;
        }

        View view = View.inflate(activity, R.layout.explanation_dialog, null);
        explanationDialog.setContentView(view);

        TextView messageView = view.findViewById(R.id.message_textview);
        messageView.setText(message);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(onClickListener);

        if (!activity.isFinishing()) {
            explanationDialog.show();
            Window window = explanationDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return explanationDialog;
    }

    /**
     * Wires both buttons to the caller's listeners. Neither button dismisses the dialog by itself.
     */
    public static Dialog showMessageDialog(Activity activity, Dialog existingDialog,
                                           String message, View.OnClickListener onClickListener,
                                           View.OnClickListener cancelListener) {
        Dialog messageDialog;
        if (existingDialog == null) {
            messageDialog = new Dialog(activity);
            messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            messageDialog.setCancelable(false);
        } else {
            messageDialog = existingDialog;
        }

        View view = View.inflate(activity, R.layout.show_message, null);
        messageDialog.setContentView(view);

        TextView messageView = view.findViewById(R.id.message_textview);
        messageView.setText(message);

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(onClickListener);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelListener);

        if (!activity.isFinishing()) {
            messageDialog.show();
            Window window = messageDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return messageDialog;
    }

    /**
     * title must not be null. An empty title keeps whatever the layout shows by default.
     */
    public static Dialog showActionDialog(final Activity activity, Dialog existingDialog,
                                          String message, final String action, String title) {
        Dialog actionDialog;
        if (existingDialog == null) {
            actionDialog = new Dialog(activity);
            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setCancelable(false);
        } else {
            actionDialog = existingDialog;
        }

        View view = View.inflate(activity, R.layout.show_message, null);

        if (title.length() > 0) {
            TextView titleView = view.findViewById(R.id.title_textview);
            titleView.setText(title);
        }

        actionDialog.setContentView(view);

        TextView messageView = view.findViewById(R.id.message_textview);
        messageView.setText(message);

        Button okButton = view.findViewById(R.id.ok_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        // The anonymous listeners need a final reference; actionDialog itself is assigned in two
        // branches, so it cannot be captured.
        final Dialog dialogToDismiss = actionDialog;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogToDismiss.dismiss();
                Intent intent = new Intent(action);
                // If no activity handles the action, the tap only dismisses the dialog, avoiding
                // an ActivityNotFoundException.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogToDismiss.dismiss();
            }
        });

        if (!activity.isFinishing()) {
            actionDialog.show();
            Window window = actionDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return actionDialog;
    }

    /**
     * Like showActionDialog, but it launches the action for a result under requestCode and has no
     * cancel button. title must not be null.
     */
    public static Dialog showSettingsDialog(final Activity activity, Dialog existingDialog,
                                            String message, final String action, String title,
                                            final int requestCode, final boolean addPackage) {
        Dialog settingsDialog;
        if (existingDialog == null) {
            settingsDialog = new Dialog(activity);
            settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            settingsDialog.setCancelable(false);
        } else {
            settingsDialog = existingDialog;
        }

        View view = View.inflate(activity, R.layout.show_message, null);

        if (title.length() > 0) {
            TextView titleView = view.findViewById(R.id.title_textview);
            titleView.setText(title);
        }

        settingsDialog.setContentView(view);

        TextView messageView = view.findViewById(R.id.message_textview);
        messageView.setText(message);

        Button okButton = view.findViewById(R.id.ok_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        final Dialog dialogToDismiss = settingsDialog;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogToDismiss.dismiss();
                Intent intent = new Intent(action);
                if (addPackage) {
                    // With addPackage, the intent carries a "package:" URI naming this app, which
                    // is the form app-specific settings screens expect.
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                }
                // Nothing checks that an activity can handle the action. The outcome comes back to
                // the activity's onActivityResult under requestCode.
                activity.startActivityForResult(intent, requestCode);
            }
        });

        // With Cancel hidden and a fresh dialog non-cancelable, OK is the only way out.
        cancelButton.setVisibility(View.GONE);

        if (!activity.isFinishing()) {
            settingsDialog.show();
            Window window = settingsDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return settingsDialog;
    }
}
