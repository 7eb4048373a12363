/*
 * Callback taking one Exception, held by EnfoGuideRequest as its error handler.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

public interface RunnableWithException {
    void run(Exception e);
}
