/*
 * A dialog fragment showing the agreement, which only a button choice can close. Its four taps go
 * to a listener set by the host. The two document links report and leave the dialog up, while
 * agree and disagree dismiss it first and then report. setOnAgreementListener must be called
 * before any view is tapped, since onClick calls the listener directly.
 */
package com.velvefen.customer.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvefen.customer.R;

public class AgreementDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Held in a plain field, so it is not part of the arguments bundle.
     */
    private OnAgreementListener listener;

    /**
     * Arguments go through setArguments, which the fragment manager keeps across recreation.
     */
    public static AgreementDialog newInstance(Bundle args) {
        AgreementDialog dialog = new AgreementDialog();

        dialog.setArguments(args);

        return dialog;
    }

    public void setOnAgreementListener(OnAgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Neither back nor a tap outside closes it: only 同意 or 不同意
        setCancelable(false);

        View view = inflater.inflate(R.layout.dialog_agreement, container, false);

        view.findViewById(R.id.tv_user_agreement).setOnClickListener(this);

        view.findViewById(R.id.tv_privacy_policy).setOnClickListener(this);

        view.findViewById(R.id.btn_agree).setOnClickListener(this);

        view.findViewById(R.id.btn_disagree).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_user_agreement:
                // The dialog stays showing after a document link, and AgreementTest opens both
                // links and still finds it up.
                listener.onUserAgreementClick();

                break;
            case R.id.tv_privacy_policy:
                listener.onPrivacyPolicyClick();

                break;
            case R.id.btn_agree:
                // Dismiss comes before the callback, so the dialog is already on its way out when
                // the host moves on or finishes.
                dismiss();

                listener.onAgree();

                break;
            case R.id.btn_disagree:
                dismiss();

                listener.onDisagree();

                break;
        }
    }

    public interface OnAgreementListener {
        void onUserAgreementClick();

        void onPrivacyPolicyClick();

        void onAgree();

        void onDisagree();
    }
}
