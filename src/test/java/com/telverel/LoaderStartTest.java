package com.telverel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The README's action file, run on a loader's start. */
abstract class LoaderStartTest extends HostTest {
    @Test
    void theActionFileRunsEveryJob() throws IOException {
        String out = run(Files.readAllLines(Path.of("example/actions.txt")).toArray(String[]::new));
        for (String expected : List.of("[Alice] You have reached the shop limit (2/2).", "- Pos: 2, 64, 2 | World: minecraft:overworld",
                "[Alice] Listed Diamond for 5 emerald.", "[Alice] Listed Iron Ingot for 3 gold.", "[Alice] Auto-refill enabled.",
                "[Bob] You bought Diamond x4, Iron Ingot x8, Gold Nugget x7 for 10 emerald.", "[Alice] Auto-refill relisted Diamond x4 in shop slot 1.",
                "[Bob] You bought Gold Ingot x2 for 4 emerald.", "offline sale recorded: Shop, Gold Ingot x2", "[Bob] You have no room",
                "[render] item 4 Diamond", "[render] text \"Browse Items\"", "[Admin] Closed 1 shop(s) owned by Alice.")) {
            assertTrue(out.contains(expected), expected);
        }
        assertTrue(Files.exists(dir.resolve("customer-search.png")));
    }
}
