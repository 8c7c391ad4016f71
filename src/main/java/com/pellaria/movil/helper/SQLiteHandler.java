package com.pellaria.movil.helper;

/**
 * Local store named by ActivityCaja's field; nothing in the app reads or writes through it.
 */
public class SQLiteHandler {
}
