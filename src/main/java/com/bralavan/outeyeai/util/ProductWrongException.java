/*
 * Unchecked exception for byte input that lacks the expected packet header.
 */
package com.bralavan.outeyeai.util;

public class ProductWrongException extends IllegalArgumentException{
    public ProductWrongException(String s) {
        super(s);
    }
}
