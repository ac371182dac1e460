package tlnt.client.model;

/** An open shop; a new instance stands for a new shop window. */
public record ShopSnapshot() {
}
