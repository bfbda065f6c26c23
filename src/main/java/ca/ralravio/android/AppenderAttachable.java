package ca.ralravio.android;

import java.util.Iterator;

/**
 * This interface is for attaching appenders to objects.
 *
 * @param <E>
 *            Tells the type of event being appended.
 *
 * @see Appender
 */
public interface AppenderAttachable<E> {

    /**
     * Appends the appender to the list of appenders of this component.
     * @param appender The appender to add to this component.
     */
    public void addAppender(Appender<E> appender);

    /**
     * An iteration over all the appenders previously attached
     * to this component.
     * @return Iterator An iterator over the attached appenders.
     */
    public Iterator<Appender<E>> iteratorForAppenders();

    
    /**
     * Find the appender with the name n.
     *
     * @param n the name of the appender to find
     * @return the appender with the name n, or {@code null} if no such appender exists
     */
    public Appender<E> getAppender(String n);
    
    
    /**
     * Checks if the given appender is attached to this component.
     *
     * @param appender the appender to check
     *
     * @return {@code true} if the appender is attached
     */
    public boolean isAttached(Appender<E> appender);

    /**
     * Detaches and stops all appenders attached to this component.
     */
    public void detachAndStopAllAppenders();

    /**
     * Detaches an appender from this component.
     *
     * @param appender the appender to detach
     *
     * @return {@code true} if the appender was detached, {@code false} if the appender
     *         was not detached or was not attached
     */
    public boolean detachAppender(Appender<E> appender);

    /**
     * Detaches an appender from this component.
     *
     * @param name the name of the appender to detach
     *
     * @return {@code true} if the appender was detached, {@code false} if the appender
     *         was not detached or was not attached
     */
    public boolean detachAppender(String name);

}
