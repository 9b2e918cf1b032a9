/*
 * Empty abstract helper type that declares no members and no behaviour.
 */
package com.taptap.sdk.license.internal;

public abstract class AbstractLicenseHelper {}
