package org.zennodor.http.holder;

import lombok.Getter;

/**
 * A created payment code.
 */
@Getter
public class PaymentData {
    private String code;
}
