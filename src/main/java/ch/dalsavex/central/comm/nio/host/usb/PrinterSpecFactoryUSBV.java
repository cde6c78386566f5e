/*
 * Finds the USB printer spec for a model number among implementations found by ServiceLoader, and
 * maps printer ID strings to model numbers using a semicolon-separated resource file. The file is
 * read once, on the first lookup. Spec lookups and building the ID set synchronize on the factory,
 * while the lookup table uses double-checked initialization with a volatile flag.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.comm.PrinterSpecFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

public final class PrinterSpecFactoryUSBV implements PrinterSpecFactory {

    private static final String ID_RESOURCE_NAME ="/printerids.csv";
    private static final int KIT_M2_MODEL = 4;
    /**
     * Static, so all factories share one loader; ServiceLoader instances are not safe for
     * concurrent use, which is why the methods that iterate it are synchronized.
     */
    private static final ServiceLoader<PrinterSpecUSBV> serviceLoader = ServiceLoader.load(PrinterSpecUSBV.class);
    
    private final Map<String, Integer> modelLookupTable = new HashMap<>();
    private volatile boolean lookupTableInitialized = false;

    public PrinterSpecFactoryUSBV() {
    }

    /**
     * Returns the first loaded spec whose model number matches, and throws
     * IllegalArgumentException for model 0 or when no spec matches.
     */
    @Override
    public synchronized PrinterSpecUSBV createPrinterSpec(int modelNumber) {
        
        // model number 0 is reported by printers in recovery mode
        if (modelNumber == 0) {
            throw new IllegalArgumentException("Printer spec for printer in recovery mode cannot be determined");
        }
        
        for (PrinterSpecUSBV currentSpec : serviceLoader) {
            if (currentSpec != null && currentSpec.getModelNumber() == modelNumber) {
                return currentSpec;
            }
        }
        
        
        throw new IllegalArgumentException(String.format("No printer specification for model number %d found", modelNumber));
    }

    /**
     * Matching ignores case because both the stored keys and the query are uppercased, so "ab12"
     * finds a row "AB12;3" and returns 3; an unknown ID gives -1.
     */
    public int lookUpModelNumber(String printerId) throws IOException {
        loadLookupTable();

        Integer modelNumber = modelLookupTable.get(printerId.toUpperCase());


        if (modelNumber == null) {
            return -1;
        }

        return modelNumber;
    }

    /**
     * Each pair holds the product ID first and the vendor ID second; specs with equal pairs
     * collapse into one entry.
     */
    public synchronized Set<Pair<Short, Short>> loadProductVendorIds() {
        Set<Pair<Short, Short>> result = new HashSet<>();
        for (PrinterSpecUSBV currentSpec : serviceLoader) {
            result.add(new Pair<>(currentSpec.getProductID(), currentSpec.getVendorID()));
        }

        return result;
    }

    private void loadLookupTable() throws IOException {

        // If reading fails, the flag stays false and the next lookup tries again. Because toMap
        // collects everything before putAll, a failed read adds nothing to the table.
        if (!lookupTableInitialized) {
            synchronized (modelLookupTable) {
                if (!lookupTableInitialized) {
                    // read entries from resource file
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    PrinterSpecFactoryUSBV.class.getResourceAsStream(ID_RESOURCE_NAME)))) {

                        try (Stream<String[]> splitLines = reader.lines()
                                .filter(line -> line != null && !line.isEmpty())
                                .map(line -> line.split(";"))) {
                            try {
                                // Each row is "id;model", and columns after the second are
                                // ignored. A missing column, a non-numeric model or a duplicate ID
                                // makes the collect throw, and it is rethrown as an IOException.
                                modelLookupTable.putAll(splitLines.collect(Collectors.<String[], String, Integer>toMap(line -> line[0].toUpperCase(), line -> Integer.parseInt(line[1]))));
                            } catch (Exception e) {
                                throw new IOException("Invalid entry found", e);
                            }
                        }
                    }

                    lookupTableInitialized = true;
                }
            }
        }
    }
}
