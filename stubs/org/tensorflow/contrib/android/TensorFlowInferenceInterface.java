/*
 * Stand-in for TensorFlow's Android inference library, whose native library is built for phones only. It keeps
 * the members StyleActivity calls and hands the work on to TensorFlow Java.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Graph graph;
    private final Session session;
    private final Map<String, TFloat32> feeds = new LinkedHashMap<>();
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        try (InputStream in = model.startsWith(ASSET_PREFIX)
                ? assetManager.open(model.substring(ASSET_PREFIX.length())) : new FileInputStream(model)) {
            graph = new Graph();
            graph.importGraphDef(GraphDef.parseFrom(in));
            session = new Session(graph);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    public void feed(String inputName, float[] src, long... dims) {
        feeds.put(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    // Runs the graph and copies each output out before the result, and with it its tensors, is closed.
    public void run(String[] outputNames, boolean enableStats) {
        // enableStats is ignored in this stub, whereas the real library collects run statistics
        // when it is true.
        Session.Runner runner = session.runner();
        feeds.forEach(runner::feed);
        for (String name : outputNames) {
            runner.fetch(name);
        }
        try (Result result = runner.run()) {
            for (int i = 0; i < outputNames.length; i++) {
                TFloat32 tensor = (TFloat32) result.get(i);
                float[] values = new float[(int) tensor.size()];
                tensor.copyTo(DataBuffers.of(values, false, false));
                outputs.put(outputNames[i], values);
            }
        } finally {
            feeds.values().forEach(Tensor::close);
            feeds.clear();
        }
    }

    public void fetch(String outputName, float[] dst) {
        float[] values = outputs.get(outputName);
        System.arraycopy(values, 0, dst, 0, dst.length);
    }

    public void close() {
        session.close();
        graph.close();
    }
}
