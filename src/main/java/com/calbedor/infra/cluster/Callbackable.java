/*
 * Declares one callback that takes an object and returns a result object.
 */
package com.calbedor.infra.cluster;

public interface Callbackable
{
    Object callBack(Object object);
}
