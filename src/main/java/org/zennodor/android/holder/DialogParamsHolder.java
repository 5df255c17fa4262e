/*
 * Extends the library's dialog parameters with the app's own fields. Lombok generates the getters,
 * while the setters are written out so each one returns this subclass. Because setMode and
 * setOnDialogResult assign fields inherited from the base class but also return this type, a chain
 * can mix base and app settings in any order.
 */
package org.zennodor.android.holder;

import android.content.DialogInterface;

import com.prilevel.androidtools.interfaces.DIALOG_MODE;

import java.util.List;

import org.zennodor.android.holder.order.OrderHolder;

import lombok.Getter;

/**
 * The app's dialog parameters; every setter returns this holder for chaining.
 */
@Getter
public class DialogParamsHolder extends com.prilevel.androidtools.holder.DialogParamsHolder {
    private String title;
    private CharSequence message;
    private DialogInterface.OnClickListener onClickListener;
    private DialogInterface.OnClickListener itemOnClickListener;
    private int positiveResId;
    private int negativeResId;
    /**
     * Typed as Object, so a reader must cast it back to whatever type the caller passed to setTag.
     * The same holds for initValue.
     */
    private Object tag;
    private Object initValue;
    private OrderHolder order;
    private List<ReasonHolder> reasons;

    /**
     * Assigns the inherited mode field. It is overridden here only so the chain keeps this
     * subclass's type.
     */
    public DialogParamsHolder setMode(DIALOG_MODE mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Assigns the inherited onDialogResult field, returning this subclass for the same reason as
     * setMode.
     */
    public DialogParamsHolder setOnDialogResult(OnDialogResult onDialogResult) {
        this.onDialogResult = onDialogResult;
        return this;
    }

    public DialogParamsHolder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogParamsHolder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public DialogParamsHolder setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public DialogParamsHolder setItemOnClickListener(DialogInterface.OnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
        return this;
    }

    /**
     * A resource id held as an int. It stays 0 when the setter is never called, as does
     * negativeResId.
     */
    public DialogParamsHolder setPositiveResId(int positiveResId) {
        this.positiveResId = positiveResId;
        return this;
    }

    public DialogParamsHolder setNegativeResId(int negativeResId) {
        this.negativeResId = negativeResId;
        return this;
    }

    public DialogParamsHolder setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public DialogParamsHolder setInitValue(Object initValue) {
        this.initValue = initValue;
        return this;
    }

    public DialogParamsHolder setOrder(OrderHolder order) {
        this.order = order;
        return this;
    }

    /**
     * The list reference is stored as given, so later changes to it by the caller are seen through
     * getReasons.
     */
    public DialogParamsHolder setReasons(List<ReasonHolder> reasons) {
        this.reasons = reasons;
        return this;
    }
}
