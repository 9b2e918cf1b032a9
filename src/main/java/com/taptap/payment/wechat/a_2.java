/*
 * Declares an empty abstract class with no declared fields, constructors or methods.
 */
package com.taptap.payment.wechat;

public abstract class a_2 {
}
