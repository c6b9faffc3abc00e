// The start command (see the README): Robolectric launches the app as Android would, then the
// steps in the file named by -Dsteps are taken, one a line ('#' starts a comment), and everything
// that reaches the page is printed.
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.settle().forEach(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            phone.step(line).forEach(System.out::println);
        }
    }
}
