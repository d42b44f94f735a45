/*
 * Plain bean for one saved place: a name, coordinates and whether it is the place in use. Its
 * getters and setters let a JSON library write and read it.
 */
package br.com.pelriren.app.model;

/**
 * A saved place, stored with the others as JSON.
 */
public class UserLocation {

    private String nome;
    private double latitude;
    private double longitude;
    /**
     * Marks the place in use, though nothing here limits this to one place.
     */
    private boolean inUse;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }
}
