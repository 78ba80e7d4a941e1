// Stand-in for the patch library's com.tencent.tinker.loader.TinkerRuntimeException (not served as a
// usable jar): only the members this project calls.
package com.tencent.tinker.loader;

public class TinkerRuntimeException extends RuntimeException {

    public TinkerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
