/*
 * Named, identified data holder that groups a list of Element entries.
 */
package com.zalvizo.panosphere.sources.scene;

import java.util.List;

public class Group {

    protected String id;
    protected String name;

    protected List<Element> elements;

}
