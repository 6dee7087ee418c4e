package com.misaria.singleton.container.interfaces;

/**
 * Lets the container register instances it cannot construct itself; the produced class must still
 * carry MisaRiaSingleton.
 */
public interface MisaRiaSingletonProducer{
    Object produce()throws Throwable;
}
