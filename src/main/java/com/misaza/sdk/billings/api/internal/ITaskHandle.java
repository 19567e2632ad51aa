/*
 * Empty marker interface that the billing task handlers implement; it declares no methods.
 */
package com.misaza.sdk.billings.api.internal;

public interface ITaskHandle {
}
