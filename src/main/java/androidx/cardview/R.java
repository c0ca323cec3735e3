package androidx.cardview;

public final class R {
    private R() {
    }

    public final static class attr {
        public final static int cardBackgroundColor = 2130968675;
        public final static int cardCornerRadius = 2130968676;
        public final static int cardElevation = 2130968677;
        public final static int cardMaxElevation = 2130968678;
        public final static int cardPreventCornerOverlap = 2130968679;
        public final static int cardUseCompatPadding = 2130968680;
        public final static int cardViewStyle = 2130968681;
        public final static int contentPadding = 2130968748;
        public final static int contentPaddingBottom = 2130968749;
        public final static int contentPaddingLeft = 2130968750;
        public final static int contentPaddingRight = 2130968751;
        public final static int contentPaddingTop = 2130968752;

        private attr() {
        }
    }

    public final static class color {
        public final static int cardview_dark_background = 2131099698;
        public final static int cardview_light_background = 2131099699;
        public final static int cardview_shadow_end_color = 2131099700;
        public final static int cardview_shadow_start_color = 2131099701;

        private color() {
        }
    }

    public final static class dimen {
        public final static int cardview_compat_inset_shadow = 2131165263;
        public final static int cardview_default_elevation = 2131165264;
        public final static int cardview_default_radius = 2131165265;

        private dimen() {
        }
    }

    public final static class style {
        public final static int Base_CardView = 2131820558;
        public final static int CardView = 2131820742;
        public final static int CardView_Dark = 2131820743;
        public final static int CardView_Light = 2131820744;

        private style() {
        }
    }

    public final static class styleable {
        public final static int[] CardView = {android.R.attr.minWidth, android.R.attr.minHeight, R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardPreventCornerOverlap, R.attr.cardUseCompatPadding, R.attr.contentPadding, R.attr.contentPaddingBottom, R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop};
        public final static int CardView_android_minHeight = 1;
        public final static int CardView_android_minWidth = 0;
        public final static int CardView_cardBackgroundColor = 2;
        public final static int CardView_cardCornerRadius = 3;
        public final static int CardView_cardElevation = 4;
        public final static int CardView_cardMaxElevation = 5;
        public final static int CardView_cardPreventCornerOverlap = 6;
        public final static int CardView_cardUseCompatPadding = 7;
        public final static int CardView_contentPadding = 8;
        public final static int CardView_contentPaddingBottom = 9;
        public final static int CardView_contentPaddingLeft = 10;
        public final static int CardView_contentPaddingRight = 11;
        public final static int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
