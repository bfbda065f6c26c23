/*
 * Contract for binding a non-null PageView and returning a non-null PageView.
 */
package ca.ralravio.android;

public interface ViewProvider {

    void bindView(@NotNull PageView pageView);

    @NotNull
    PageView getView();
}
