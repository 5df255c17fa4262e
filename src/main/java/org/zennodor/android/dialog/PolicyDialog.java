/*
 * Builds a dialog whose body is an inflated layout holding a WebView that loads the policy URL,
 * under a fixed title and with a close button. The params only decide whether that content is
 * added; none of their values are read.
 */
package org.zennodor.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.zennodor.R;
import org.zennodor.constants.MainConstants;

/**
 * Shows the driver privacy policy page (MainConstants.POLICY_URL) with a close button.
 */
public class PolicyDialog extends MainDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog();

        // Without params the builder gets no title, view or button, so the created dialog is
        // empty.
        if (getDialogParams() != null) {
            // Inflated without a parent because the AlertDialog attaches it through setView, so
            // the null-root lint warning is suppressed.
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_policy, null);

            WebView webView = v.findViewById(R.id.webView);
            // Links of the page open inside the dialog instead of in a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(MainConstants.POLICY_URL);

            builder.setTitle(R.string.title_policy);
            builder.setView(v);
            // With a null listener the button still dismisses the dialog, as AlertDialog buttons
            // do by default, and nothing else runs.
            builder.setNegativeButton(R.string.close, null);
        }

        return builder.create();
    }
}
