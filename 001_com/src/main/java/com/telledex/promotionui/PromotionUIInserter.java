/*
 * Static registry that lets host screens reach the embedded promotion UIs by key. The service
 * fills it with setPromotionUIs, and the public methods look up the UI and forward view creation,
 * disabling, display queries and listener setup. Before the service runs, or after it clears the
 * registry, every lookup misses and gives a null view, false or no action.
 */
package com.telledex.promotionui;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionUIInserter {

    private static Map<String, EmbeddedPromotionUI> sUIMaps;

    public static View createPromotionUI(Context context, String key) {
        View view = null;
        if (sUIMaps != null) {
            EmbeddedPromotionUI ui = sUIMaps.get(key);
            if (ui != null) {
                view = ui.createView(context);
            }
        }
        return view;
    }

    public static void disablePromotionUI(View view, String key) {
        if (sUIMaps != null) {
            EmbeddedPromotionUI ui = sUIMaps.get(key);
            if (ui != null) {
                ui.disableView(view);
            }
        }
    }

    public static boolean isUIDisplaying(String key) {
        boolean isDisplay = false;
        if (sUIMaps != null) {
            EmbeddedPromotionUI ui = sUIMaps.get(key);
            if (ui != null) {
                isDisplay = ui.isDisplaying();
            }
        }
        return isDisplay;
    }

    public static void setUIDisplayListener(String key, EmbeddedPromotionUI.DisplayListener listener) {
        if (sUIMaps != null) {
            EmbeddedPromotionUI ui = sUIMaps.get(key);
            if (ui != null) {
                ui.setDisplayListener(listener);
            }
        }
    }

    /**
     * A null or empty list leaves no map. Otherwise null entries are skipped, and of two UIs with
     * the same key only the later one in list order is kept.
     */
    static void setPromotionUIs(List<EmbeddedPromotionUI> uis) {
        if (uis != null && uis.size() > 0) {
            sUIMaps = new HashMap<String, EmbeddedPromotionUI>();
            for (EmbeddedPromotionUI ui : uis) {
                if (ui != null) {
                    sUIMaps.put(ui.getKey(), ui);
                }
            }
        } else {
            sUIMaps = null;
        }
    }
}
