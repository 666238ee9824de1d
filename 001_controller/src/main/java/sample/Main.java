/*
 * JavaFX entry point: main hands over to launch, which calls start on the FX thread. start
 * requires the FXML's controller to be a Controller, so that it gets the stage before the window
 * is shown.
 */
package sample;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the controller program: the main window from sample.fxml; closing it ends the process.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/sample/sample.fxml"));
        Parent root = loader.load();
        ((Controller) loader.getController()).setStage(stage);
        stage.setTitle("Generator Controller");
        stage.setScene(new Scene(root));
        stage.setOnCloseRequest(event -> {
            // System.exit also ends non-JavaFX threads, which Platform.exit alone would leave
            // running.
            Platform.exit();
            System.exit(0);
        });
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
