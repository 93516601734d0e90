// Stand-in for the application that the launcher installs: writes the path of
// the jar it ran from to app.txt in its working folder.
import java.nio.file.Files;
import java.nio.file.Path;

public class App {
    public static void main(String[] args) throws Exception {
        Files.writeString(Path.of("app.txt"), Path.of(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
    }
}
