package tlnt.client.model;

public record PlayerVitalsSnapshot(int currentHp) {
    public boolean dead() {
        return currentHp <= 0;
    }
}
