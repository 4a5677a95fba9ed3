package com.selrovik.ui.elevatedflatbutton;

public final class R {
    private R(){}

    public static final class attr {
        private attr(){}
        public static final int button_font = 2130968664; 
        public static final int button_size = 2130968667; 
        public static final int button_state = 2130968668; 
        public static final int button_marquee = 2130968666; 
        public static final int button_enabled = 2130968663; 
    }
    
    public static final class dimen {
        private dimen(){}
        public static final int elevated_flat_button_text_size = 2131165694; 
        public static final int elevated_flat_button_height = 2131165693; 
    }
    
    public static final class color {
        private color(){}
        public static final int button_blue_pressed = 2131099727; 
        public static final int button_blue_normal = 2131099726; 
        public static final int button_gray_normal = 2131099730;
        public static final int button_gray_pressed = 2131099731;
        public static final int button_gray_stroke = 2131099732;
        public static final int button_blue_disabled = 2131099725;
        public static final int text_gray_pressed = 2131099924; 
        public static final int button_disable_stroke = 2131099728;
        public static final int text_blue_normal = 2131099918; 
        public static final int button_gray_disable = 2131099729;
        public static final int text_blue_pressed = 2131099919; 
        public static final int text_gray_normal = 2131099923; 
        public static final int text_gray_disable = 2131099922; 
    }
    
    public static final class drawable {
        private drawable(){}
        public static final int button_blue_pressed = 2131230958; 
        public static final int button_blue_normal = 2131230957; 
        public static final int button_gray_normal = 2131230963; // drawable Resource ID
        public static final int button_gray_pressed = 2131230964; // drawable Resource ID
        public static final int button_blue_disable = 2131230956;
        public static final int button_gray_disable = 2131230961;
        public static final int button_blue_selector = 2131230959;
        public static final int button_gray_selector = 2131230965;
        public static final int text_blue_selector = 2131232124;
        public static final int text_gray_selector = 2131232125;
    }
    
    public static final class id {
        private id(){}
        public static final int blue = 2131296472; 
        public static final int gray = 2131296836; 
    }
    
    public static final class styleable {
        private styleable(){}
        public static final int[] elevated_flat = {
                                             R.attr.button_enabled,
                                             R.attr.button_font,
                                             R.attr.button_marquee,
                                             R.attr.button_size,
                                             R.attr.button_state,
                                         };        
        
        public static final int elevated_flat_button_font  = 1;
        public static final int elevated_flat_button_size  = 3;
        public static final int elevated_flat_button_state = 4;
        public static final int elevated_flat_button_marquee = 2;
        public static final int elevated_flat_button_enabled = 0;
    
    }
    
}
