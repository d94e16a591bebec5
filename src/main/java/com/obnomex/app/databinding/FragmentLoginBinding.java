/*
 * Gives typed, final references to the views of the fragment_login layout, whose root must be a
 * ScrollView. The private constructor is called only from bind, so each instance comes from bind.
 * bind is called either directly on a view that is already inflated, or through the two inflate
 * overloads, which inflate R.layout.fragment_login and then hand the new root to bind. bind looks
 * up sixteen views by id in a fixed order and throws NullPointerException naming the first one
 * absent, so a returned binding never holds a null field.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.UnderlinedTextView;

/**
 * Implements ViewBinding so callers can reach the root generically through getRoot. It holds no
 * state beyond the view references set once in the constructor.
 */
public final class FragmentLoginBinding implements ViewBinding {
    /**
     * The view bind received, already cast to ScrollView. It is kept private and exposed only
     * through getRoot.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Guideline guidelineEnd;

    @NonNull
    public final Guideline guidelineStart;

    @NonNull
    public final ImageView loginClose;

    @NonNull
    public final ConstraintLayout loginContainer;

    /**
     * UnderlinedTextView is a view class of this app. Like every field here, it gets its value
     * only if the view found under this id really has that type.
     */
    @NonNull
    public final UnderlinedTextView loginForgotPasswordBtn;

    @NonNull
    public final TextView loginHeaderTitle;

    @NonNull
    public final Button loginLoginBtn;

    @NonNull
    public final TextView loginLoginErrorText;

    @NonNull
    public final FrameLayout loginModalView;

    @NonNull
    public final UnderlinedTextView loginNewLoginBtn;

    @NonNull
    public final EditText loginPassword;

    @NonNull
    public final ImageView loginPasswordToggle;

    @NonNull
    public final TextView loginSubTitle;

    @NonNull
    public final TextView loginTitle;

    @NonNull
    public final EditText loginUserName;

    @NonNull
    public final UnderlinedTextView printAboBtn;

    /**
     * Private: it only stores views that bind has already found and checked for null, taking them
     * in field order; no lookups happen here.
     */
    private FragmentLoginBinding(@NonNull ScrollView rootView, @NonNull Guideline guidelineEnd,
                                 @NonNull Guideline guidelineStart, @NonNull ImageView loginClose,
                                 @NonNull ConstraintLayout loginContainer,
                                 @NonNull UnderlinedTextView loginForgotPasswordBtn,
                                 @NonNull TextView loginHeaderTitle, @NonNull Button loginLoginBtn,
                                 @NonNull TextView loginLoginErrorText, @NonNull FrameLayout loginModalView,
                                 @NonNull UnderlinedTextView loginNewLoginBtn,
                                 @NonNull EditText loginPassword,
                                 @NonNull ImageView loginPasswordToggle,
                                 @NonNull TextView loginSubTitle,
                                 @NonNull TextView loginTitle, @NonNull EditText loginUserName,
                                 @NonNull UnderlinedTextView printAboBtn) {
        this.rootView = rootView;
        this.guidelineEnd = guidelineEnd;
        this.guidelineStart = guidelineStart;
        this.loginClose = loginClose;
        this.loginContainer = loginContainer;
        this.loginForgotPasswordBtn = loginForgotPasswordBtn;
        this.loginHeaderTitle = loginHeaderTitle;
        this.loginLoginBtn = loginLoginBtn;
        this.loginLoginErrorText = loginLoginErrorText;
        this.loginModalView = loginModalView;
        this.loginNewLoginBtn = loginNewLoginBtn;
        this.loginPassword = loginPassword;
        this.loginPasswordToggle = loginPasswordToggle;
        this.loginSubTitle = loginSubTitle;
        this.loginTitle = loginTitle;
        this.loginUserName = loginUserName;
        this.printAboBtn = printAboBtn;
    }

    /**
     * Returns the root that bind received, typed as ScrollView so callers need no cast.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the root gets no layout params from a
     * parent.
     */
    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates detached and adds the root to parent itself only when attachToParent is
     * true, so bind receives the layout's own root rather than the parent. parent may be null only
     * when attachToParent is false; otherwise parent.addView throws NullPointerException.
     */
    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent even though attachToRoot is false still lets LayoutInflater build the
        // root's layout params from it.
        View root = inflater.inflate(R.layout.fragment_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required id beneath rootView. findChildViewById returns an unchecked generic
     * type, so a view found with a different class than its local expects fails with
     * ClassCastException at that assignment, not with the missing-view message.
     */
    @NonNull
    public static FragmentLoginBinding bind(@NonNull View rootView) {
        // id holds the view being looked up so a missing one can be reported after the block
        int id;
        // Each lookup either continues or breaks out of this labeled block. Only the path where
        // all sixteen views are present reaches the return inside it.
        missingId:
        {
            // id is set before each lookup, so at a break it names the view that failed. For
            // example, a layout lacking loginPassword passes the first ten lookups and breaks with
            // id equal to R.id.loginPassword; no later view is looked up.
            id = R.id.guideline_end;
            Guideline guidelineEnd = ViewBindings.findChildViewById(rootView, R.id.guideline_end);
            if (guidelineEnd == null) {
                break missingId;
            }

            id = R.id.guideline_start;
            Guideline guidelineStart = ViewBindings.findChildViewById(rootView, R.id.guideline_start);
            if (guidelineStart == null) {
                break missingId;
            }

            id = R.id.loginClose;
            ImageView loginClose = ViewBindings.findChildViewById(rootView, R.id.loginClose);
            if (loginClose == null) {
                break missingId;
            }

            id = R.id.login_container;
            ConstraintLayout loginContainer = ViewBindings.findChildViewById(rootView, R.id.login_container);
            if (loginContainer == null) {
                break missingId;
            }

            id = R.id.loginForgotPasswordBtn;
            UnderlinedTextView loginForgotPasswordBtn =
                    ViewBindings.findChildViewById(rootView, R.id.loginForgotPasswordBtn);
            if (loginForgotPasswordBtn == null) {
                break missingId;
            }

            id = R.id.login_header_title;
            TextView loginHeaderTitle = ViewBindings.findChildViewById(rootView, R.id.login_header_title);
            if (loginHeaderTitle == null) {
                break missingId;
            }

            id = R.id.loginLoginBtn;
            Button loginLoginBtn = ViewBindings.findChildViewById(rootView, R.id.loginLoginBtn);
            if (loginLoginBtn == null) {
                break missingId;
            }

            id = R.id.loginLoginErrorText;
            TextView loginLoginErrorText = ViewBindings.findChildViewById(rootView, R.id.loginLoginErrorText);
            if (loginLoginErrorText == null) {
                break missingId;
            }

            id = R.id.loginModalView;
            FrameLayout loginModalView = ViewBindings.findChildViewById(rootView, R.id.loginModalView);
            if (loginModalView == null) {
                break missingId;
            }

            id = R.id.loginNewLoginBtn;
            UnderlinedTextView loginNewLoginBtn = ViewBindings.findChildViewById(rootView, R.id.loginNewLoginBtn);
            if (loginNewLoginBtn == null) {
                break missingId;
            }

            id = R.id.loginPassword;
            EditText loginPassword = ViewBindings.findChildViewById(rootView, R.id.loginPassword);
            if (loginPassword == null) {
                break missingId;
            }

            id = R.id.loginPasswordToggle;
            ImageView loginPasswordToggle = ViewBindings.findChildViewById(rootView, R.id.loginPasswordToggle);
            if (loginPasswordToggle == null) {
                break missingId;
            }

            id = R.id.loginSubTitle;
            TextView loginSubTitle = ViewBindings.findChildViewById(rootView, R.id.loginSubTitle);
            if (loginSubTitle == null) {
                break missingId;
            }

            id = R.id.loginTitle;
            TextView loginTitle = ViewBindings.findChildViewById(rootView, R.id.loginTitle);
            if (loginTitle == null) {
                break missingId;
            }

            id = R.id.loginUserName;
            EditText loginUserName = ViewBindings.findChildViewById(rootView, R.id.loginUserName);
            if (loginUserName == null) {
                break missingId;
            }

            id = R.id.printAboBtn;
            UnderlinedTextView printAboBtn = ViewBindings.findChildViewById(rootView, R.id.printAboBtn);
            if (printAboBtn == null) {
                break missingId;
            }

            // rootView must itself be a ScrollView. Any other root type throws ClassCastException
            // here, and only after all sixteen lookups have passed.
            return new FragmentLoginBinding((ScrollView) rootView, guidelineEnd, guidelineStart,
                    loginClose, loginContainer, loginForgotPasswordBtn, loginHeaderTitle,
                    loginLoginBtn,
                    loginLoginErrorText, loginModalView, loginNewLoginBtn, loginPassword,
                    loginPasswordToggle, loginSubTitle,
                    loginTitle, loginUserName, printAboBtn);
        }
        // Reached only through a break. getResourceName turns the numeric id into its
        // package:type/entry form, for example one ending in id/loginTitle, so the message names
        // the view by its layout name.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws rather than returning null, so callers of bind and inflate either get a complete
        // binding or an exception.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
