/*
 * Stores an edge mode and an index set by callers, then copies them into a lazily created
 * MarkerControllerImpl when updateLayout runs; setEdge must be called before updateLayout because
 * switching on a null edge throws NullPointerException.
 */
package ca.ralravio.android;

public class EdgeMarkerController extends EdgeMarkerBase {

    private MarkerControllerImpl controller;

    private int index;

    private EdgePosition.EdgeMode edge;

    public EdgeMarkerController(EdgePosition edgeHelper) {

        super(edgeHelper, EdgePosition.HelperType.BARRIER);
    }

    @Override
    public void updateLayout() {

        // Creates the controller if needed so the setters below never hit null.
        getController();

        // TOP gives 2, RIGHT and END give 1, BOTTOM gives 3; any other mode keeps 0.
        int edgeSide = 0;
        switch (edge) {
            case TOP:
                edgeSide = 2;
                break;
            case RIGHT:
            case END:
                edgeSide = 1;
                break;
            case BOTTOM:
                edgeSide = 3;
                break;
        }
        controller.setEdgeSide(edgeSide);
        controller.setEdgeIndex(index);
    }

    @Override
    public MarkerController getController() {

        if(controller == null) {
            controller = new MarkerControllerImpl();
        }
        return controller;
    }

    public void setIndexValue(Object state) {

        // edgePosition converts the state to an int before it is stored.
        setIndex(edgePosition.toDimension(state));
    }

    public void setIndex(int index) {

        this.index =  index;
    }

    public void setEdge(EdgePosition.EdgeMode edge) {

        this.edge = edge;
    }
}
