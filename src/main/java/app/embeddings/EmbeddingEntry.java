/*
 * Holds one embeddings row as EmbeddingDao reads it: two names, zoom and leverage integers, a path
 * and the embedding vector.
 */
package app.embeddings;

public class EmbeddingEntry {
    /**
     * The array is stored as given: setEmbedding keeps the caller's array and getEmbedding returns
     * that same reference, so a change made through either one shows up in the entry.
     */
    private double[] embedding;
    private String name;
    private String name2;
    private int zoom;
    private int leverage;
    private String path;

    public EmbeddingEntry() {
    }

    public double[] getEmbedding() {
        return embedding;
    }

    public void setEmbedding(double[] embedding) {
        this.embedding = embedding;
    }

    public int getLeverage() {
        return leverage;
    }

    public void setLeverage(int leverage) {
        this.leverage = leverage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) { this.path = path; }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }
}
