/*
 * Provides a shared initializer whose initialize step only sets both PushDispatcher flags to
 * false; it neither opens a socket nor binds the service.
 */
package ca.ralravio.android.common.push;

import android.app.Application;

import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;

public class SocketIOInitializer {

    private static final Logger3 logger = LoggerFactory.getLogger(SocketIOInitializer.class);

    public static final SocketIOInitializer INSTANCE = new SocketIOInitializer();

    public void initialize(Application application) {
        PushDispatcher.INSTANCE.setFlags(false, false);
    }

}
