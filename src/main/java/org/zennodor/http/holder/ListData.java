/*
 * A bare holder of one list, left null until it is set.
 */
package org.zennodor.http.holder;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class ListData<T> {
    private List<T> list;
}
