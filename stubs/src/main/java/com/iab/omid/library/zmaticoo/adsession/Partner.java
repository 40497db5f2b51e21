// Stand-in for the OM SDK's Partner: the integration partner's name and version. Plain stand-in,
// not the real library.
package com.iab.omid.library.zmaticoo.adsession;

public final class Partner {

    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * @throws IllegalArgumentException when the name or version is empty
     */
    public static Partner createPartner(String name, String version) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name is null or empty");
        }
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Version is null or empty");
        }
        return new Partner(name, version);
    }

    @Override
    public String toString() {
        return "Partner{" + name + " " + version + "}";
    }
}
