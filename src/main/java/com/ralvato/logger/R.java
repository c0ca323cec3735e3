package com.ralvato.logger;

public final class R {
    private R() {
    }

    public final static class bool {
        public final static int logger_logFile = 2131034118;
        public final static int logger_loggable = 2131034119;

        private bool() {
        }
    }

    public final static class string {
        public final static int app_name = 2131755039;

        private string() {
        }
    }
}
