/*
 * Builds GET request URLs outside of Retrofit by reading the Retrofit annotations on an API
 * interface method. createBuilder finds the method by reflection, takes the path template from its
 * GET annotation and records, for each parameter position, the Query or Path name that parameter
 * carries. The returned ApiUrlBuilder maps each argument given to buildUrl by that same position.
 * Path arguments replace {name} placeholders in the path, and Query arguments become URL-encoded
 * name=value pairs.
 */
package com.telledex.simpleplayer.util;

import com.telledex.simpleplayer.core.util.PLog;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class ApiUrlBuildHelper {

    private static final String TAG = "ApiUrlBuildHelper";

    /**
     * @param host base url of the api
     * @param apiInterface like: QimoDateAPI.class
     * @param methodName like: getPlayUrl
     * @param params like: String.class, int.class, int.class...
     * @return the builder, or null if the method can't be resolved or has no GET annotation
     */
    public static ApiUrlBuilder createBuilder(String host, Class<?> apiInterface, String methodName, Class<?>[] params) {
        Method m = null;
        try {
            // With null params the method is matched by name alone, so the caller must pass the
            // parameter types whenever the name is overloaded.
            if (params != null) {
                m = apiInterface.getDeclaredMethod(methodName, params);
            } else {
                Method[] methods = apiInterface.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equals(methodName)) {
                        // A second method with the same name makes the lookup ambiguous, so m is
                        // cleared and createBuilder returns null.
                        if (m != null) {
                            PLog.e(TAG, "can not create builder for " + methodName + " of " + apiInterface.getSimpleName()
                                    + ", more than one method have been found, need param types");
                            m = null;
                            break;
                        } else {
                            m = method;
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            // Only the typed lookup can throw here; the message is logged and m stays null, which
            // leads to a null result.
            PLog.e(TAG, "can not create builder for " + methodName + " of " + apiInterface.getSimpleName()
                    + ", no such method");
        }

        if (m != null) {
            if (m.isAnnotationPresent(GET.class)) {
                String path = m.getAnnotation(GET.class).value();
                Annotation[][] pas = m.getParameterAnnotations();
                // Both arrays are indexed by parameter position and hold null where a parameter
                // has no matching annotation. For example, (@Path("id") String, @Query("page")
                // int) gives pathParams {"id", null} and querys {null, "page"}.
                String[] querys = new String[pas.length];
                String[] pathParams = new String[pas.length];
                for (int i = 0; i < pas.length; i++) {
                    for (Annotation a : pas[i]) {
                        if (a instanceof Query) {
                            querys[i] = ((Query) a).value();
                            break;
                        } else if (a instanceof Path) {
                            pathParams[i] = ((Path) a).value();
                        }
                    }
                }
                return new ApiUrlBuilder(host, path, querys, pathParams);
            }
        }

        return null;
    }

    public static class ApiUrlBuilder {

        private String mHost;
        private String mPath;
        private String[] mQuerys;
        private String[] mPathParams;

        private ApiUrlBuilder(String host, String path, String[] querys, String[] pathParams) {
            if (host.endsWith("/")) {
                mHost = host.substring(0, host.length() - 1);
            } else {
                mHost = host;
            }
            if (path.startsWith("/")) {
                mPath = path;
            } else {
                mPath = "/" + path;
            }
            mQuerys = querys;
            mPathParams = pathParams;
        }

        /**
         * Arguments must come in the order of the interface method's parameters. Extra arguments
         * are ignored, and a missing Path argument leaves its {name} placeholder in the URL.
         */
        public String buildUrl(Object... params) {
            StringBuilder sb = new StringBuilder();
            sb.append(mHost);

            {
                if (params == null) {
                    params = new Object[0];
                }

                int len = Math.min(params.length, mPathParams.length);
                String path = new String(mPath);
                for (int i = 0; i < len; i++) {
                    if (mPathParams[i] != null && !"".equals(mPathParams[i])) {
                        String param = "";
                        // A null Path argument replaces its placeholder with an empty string
                        // rather than "null"; replace substitutes every occurrence of the
                        // placeholder.
                        if (params[i] != null) {
                            param = String.valueOf(params[i]);
                        }
                        path = path.replace("{" + mPathParams[i] + "}", param);
                    }
                }
                sb.append(path);
            }
            
            // The "?" is always appended. Like a trailing "&", it is removed at the end when
            // nothing follows it.
            sb.append("?");

            int len = Math.min(params.length, mQuerys.length);
            try {
                for (int i = 0; i < len; i++) {
                    if (mQuerys[i] != null && !"".equals(mQuerys[i])) {
                        // Null query arguments are left out entirely; others are URL-encoded as
                        // UTF-8, so "a b" becomes "a+b".
                        if (params[i] != null) {
                            sb.append(mQuerys[i]).append("=").append(URLEncoder.encode(String.valueOf(params[i]), "UTF-8"))
                                    .append("&");
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
            char lastChar = sb.charAt(sb.length() - 1);
            if ('&' == lastChar || '?' == lastChar) {
                sb.deleteCharAt(sb.length() - 1);
            }
            final String URL = sb.toString();
            PLog.d(TAG, "buildUrl: " + URL);
            return URL;
        }
    }
}
