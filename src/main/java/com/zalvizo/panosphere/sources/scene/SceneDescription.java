/*
 * Top-level scene data holder with identity, version, descriptive text, optional boxed latitude
 * and longitude that can be null, and its Groups.
 */
package com.zalvizo.panosphere.sources.scene;

import java.util.List;

public class SceneDescription {

    protected String id;
    protected int version;
    protected String name;
    protected String author;
    protected String description;

    protected Double latitude;
    protected Double longitude;

    protected List<Group> groups;

}
