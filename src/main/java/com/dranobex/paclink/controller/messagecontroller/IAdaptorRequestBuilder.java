/*
 * Implementations assemble an adaptor request and return it as bytes.
 */
package com.dranobex.paclink.controller.messagecontroller;

public interface IAdaptorRequestBuilder {
    public byte[] build();
}
