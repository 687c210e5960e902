// Stand-in for the ad network's SDK: a banner and an interstitial that never fill, unless a
// test's own call to giveInterstitial() gives the next interstitial an ad.
package ads;

import android.content.Context;
import android.view.View;

public final class Ads {
    private static boolean interstitialGiven;

    public static void giveInterstitial() {
        interstitialGiven = true;
    }

    public static class Banner extends View {
        public Banner(Context context) {
            super(context);
        }

        // An unfilled banner takes no height.
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(getDefaultSize(0, widthSpec), 0);
        }

        public void load() {
        }

        public void pause() {
        }

        public void resume() {
        }

        public void destroy() {
        }
    }

    public static class Interstitial {
        private boolean loaded;

        public void load() {
            loaded = interstitialGiven;
            interstitialGiven = false;
        }

        public boolean show() {
            boolean shown = loaded;
            loaded = false;
            return shown;
        }
    }
}
