package kd.scmc.ccm.report;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.host.ReportHost;
import kd.bos.orm.Store;

/**
 * Runs a report form through the example host on the test data and gives what it printed.
 */
public class HostScript {
    public static Path data() throws Exception {
        return Paths.get(HostScript.class.getResource("/ccm-data.json").toURI());
    }

    /** The test data with the JSON text of the given sections put before its own (devparams, permission, ...). */
    public static void load(String extraSections) throws Exception {
        String json = Files.readString(data(), StandardCharsets.UTF_8);
        if (extraSections != null) {
            json = "{" + extraSections + "," + json.substring(json.indexOf('{') + 1);
        }
        Path file = Files.createTempFile("ccm-data", ".json");
        Files.writeString(file, json, StandardCharsets.UTF_8);
        Store.load(file);
    }

    public static String run(String formId, String... lines) throws Throwable {
        return runWith(null, formId, lines);
    }

    public static String runWith(String extraSections, String formId, String... lines) throws Throwable {
        load(extraSections);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ReportHost host = new ReportHost(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        host.open(formId, null);
        for (String line : lines) {
            host.run(line);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** How many report rows the printed text holds. */
    public static int rows(String printed) {
        return printed.split("\n  \\[").length - 1;
    }

    /** The printed part from the last line that starts with the prefix. */
    public static String after(String output, String prefix) {
        return output.substring(output.lastIndexOf(prefix));
    }
}
