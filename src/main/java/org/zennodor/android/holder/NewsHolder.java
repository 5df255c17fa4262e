package org.zennodor.android.holder;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A news item as stored in the news table; date in epoch ms.
 */
@AllArgsConstructor
@Getter
public class NewsHolder {
    private long id;
    private String title;
    private String text;
    private long date;
    @Setter
    private boolean isNew;
}
