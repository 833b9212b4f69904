/*
 * Class with no fields or methods; instances carry no data.
 */
package com.veldetro.myq.features.iv_cameras.c;

public class EmptyModel {
}
