package org.zennodor.android.holder;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A cancel, encourage or code failure reason; the title is in the driver's language.
 */
@AllArgsConstructor
@Getter
public class ReasonHolder {
    private int id;
    private String type;
    private String title;
}
