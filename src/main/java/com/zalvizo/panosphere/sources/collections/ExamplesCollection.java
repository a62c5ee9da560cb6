/*
 * Supplies a fixed list of bundled sample panoramas and browses them through the list-based
 * collection it extends. Each sample is built from a thumbnail drawable, a panorama drawable and a
 * title. The constructor hands the list built by the static helper to the superclass and then
 * moves the cursor to a randomly chosen sample among the seven.
 */
package com.zalvizo.panosphere.sources.collections;

import com.zalvizo.panosphere.R;
import com.zalvizo.panosphere.sources.ExampleSource;
import com.zalvizo.panosphere.sources.ImageSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExamplesCollection extends ListImageSourceCollection {

    public ExamplesCollection() {
        // buildExamples is static because Java allows no instance method call before super
        // returns. The random index that follows needs the list in place, since nextInt(size)
        // yields 0 to size-1 (0 to 6 here) and throws if size is zero.
        super(buildExamples());

        // start at a random example
        setCurrentIndex(new Random().nextInt(getCollection().size()));
    }

    private static List<ImageSource> buildExamples() {
        ArrayList<ImageSource> ret = new ArrayList<>(8);

        ret.add(createExample(
            R.drawable.thumbnail_harvard,
            R.drawable.panorama_harvard,
            "Harvard University"
        ));
        ret.add(createExample(
            R.drawable.thumbnail_times_square,
            R.drawable.panorama_times_square,
            "Times Square"
        ));
        ret.add(createExample(
            R.drawable.thumbnail_grand_central,
            R.drawable.panorama_grand_central,
            "Grand Central Station"
        ));
        ret.add(createExample(
            R.drawable.thumbnail_columbia_university,
            R.drawable.panorama_columbia_university,
            "Columbia University"
        ));
        ret.add(createExample(
            R.drawable.thumbnail_worlds_end,
            R.drawable.panorama_worlds_end,
            "World's End, Hingham, MA"
        ));
        ret.add(createExample(
            R.drawable.thumbnail_worcester_museum,
            R.drawable.panorama_worcester_museum,
            "Worcester museum, MA"
        ));
        ret.add(createExample(
            R.drawable.thumbnail_rockport,
            R.drawable.panorama_rockport,
            "Rockport, MA"
        ));

        return ret;
    }

    /**
     * Wraps the two drawable resource IDs from the generated R class and the title in an
     * ExampleSource.
     */
    private static ExampleSource createExample(int thumbnailRef, int panoramaRef, String title) {
        return new ExampleSource(thumbnailRef, panoramaRef, title);
    }
}
