package ca.ralravio.android;

/**
 * Hands out ids for stations made in the app (GasStationsActivity's sample stations); the ids come
 * from IdGenerator, so they never repeat within a run.
 */
public class StationRepository {
    private static final StationRepository INSTANCE = new StationRepository();

    public static StationRepository getInstance() {
        return INSTANCE;
    }

    public String nextId() {
        return IdGenerator.generate();
    }
}
