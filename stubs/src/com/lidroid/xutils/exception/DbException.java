// Stand-in for xUtils' DbException (com.lidroid.xutils, not served by any registry): a checked exception.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}
