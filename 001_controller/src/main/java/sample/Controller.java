/*
 * Drives a JavaFX window that loads firmware onto a controller over USB and sends the controller a
 * registration code. initialize creates the KpdpController and Firmware objects and registers
 * their callbacks. Those callbacks update the checklist labels, the log text area and the tab list
 * as the device connects, disconnects or answers a request. Most state changes end in
 * shouldDisableLoadFirmwareButton, which decides whether loading is allowed and also sets the
 * upgrade label. A getting-started tab slides three images, using a counter that the slide and
 * reset methods share.
 */
package sample;

import com.kohler.visual.TriStateLabel;
import com.kohler.visual.TriStateLabelState;

import controller.Firmware;
import controller.KpdpController;
import controller.ServiceRespondEventHandler;
import controller.UnlockCode;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import io.netty.buffer.ByteBuf;

public class Controller implements Initializable {



    /**
     * Guards initKpdpController so the controller, the firmware and their callbacks are created
     * only once; initKpdpController sets it to true as its last step.
     */
    boolean kpdpEngineStarted = false;

    /**
     * Connection status written by the connect, disconnect and connecting callbacks below.
     */
    boolean usbDeviceConnectionStatus = false;
    String deviceSerialNumber = "";
    String deviceServerName = "";
    boolean deviceNetworkConnectionEstablished = false;
    boolean deviceServerConnectionDetected = false;
    String deviceServerStatusMessage = "";
    String deviceUsbStatusMessage = "Not connected";

    @FXML
    private TabPane viewTabs;

    @FXML
    private Label aboutVersion;

    @FXML
    private Label copyrightYearLabel;

    @FXML
    private Button chooseFirmwareBtn;

    @FXML
    private TextField firmwareLocationTextField;

    @FXML
    private Button loadFirmwareBtn;

    @FXML
    private Tab unlockController;


    @FXML
    private Label selectedFirmwareVersion;

    @FXML
    private Label reconnectMessage;

    @FXML
    private Label firmwareVersion;

    @FXML
    private Label msgComplete;

    @FXML
    private TextArea txtLog;

    @FXML
    private TriStateLabel connectLaptopToController;

    @FXML
    private TriStateLabel selectFirmware;

    @FXML
    private TriStateLabel firmwareUpgrade;

    @FXML
    private TriStateLabel compatibleFirmware;

    @FXML
    private TriStateLabel firmwareUpdatedSuccessfully;

    @FXML
    private TriStateLabel updateFirmware;

    @FXML
    private HBox imgContainer;

    @FXML
    private Tab updateFirmwareTab;

    @FXML
    private Button nextBtn;




    @FXML
    private TextField unlockCodeText;

    @FXML
    private Button unlockDeviceButton;


    /**
     * Created in initKpdpController, which initialize calls before any handler or button check can
     * read it.
     */
    private KpdpController kpdpController;

    /**
     * Maps the short read from a service response to one of the unlock outcomes that the response
     * handler tests for.
     */
    private UnlockCode unlockCode = new UnlockCode();

    /**
     * Index of the slide currently shown, from 0 to 2; each forward slide adds one and a reset
     * returns it to 0.
     */
    private int imageCount = 0;
    /**
     * Width in pixels of one slide, so each forward step moves the image row one full picture to
     * the left.
     */
    private final double IMG_WIDTH = 715;

    private Firmware firmware;

    private Stage stage;

    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {

        // Runs first because the load-button check at the end of this method reads kpdpController,
        // firmware and the labels they feed.
        InitializeKPDPController();



        unlockDeviceButton.setDisable(true);

        // The unlock tab stays hidden until a controller connects; the connect handler puts it
        // back at index 2 and the disconnect handler removes it again.
        viewTabs.getTabs().remove(unlockController);

        setupUnlockCodeTextProp();

        loadFirmwareBtn.setDisable(shouldDisableLoadFirmwareButton());

        // adds all of the images for the getting started screen slide show/tutorial
        ImageView pic1 = new ImageView(new Image(getClass().getResourceAsStream("/assets/pic1.png")));
        ImageView pic2 = new ImageView(new Image(getClass().getResourceAsStream("/assets/pic2.png")));
        ImageView pic3 = new ImageView(new Image(getClass().getResourceAsStream("/assets/pic3.png")));
        imgContainer.getChildren().addAll(pic1, pic2, pic3);
    }

    private void setupUnlockCodeTextProp(){
        unlockCodeText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // getText() already holds newValue here, so the button is enabled only at exactly
                // five characters; e.g. typing a fifth digit after "1234" enables it and deleting
                // one disables it.
                if(unlockCodeText.getText().length() == 5){
                    unlockDeviceButton.setDisable(false);
                }else{
                    unlockDeviceButton.setDisable(true);
                }
                // Accepts up to seven digits, optionally followed by a dot and up to four digits;
                // any other text is replaced by the previous value, which fires this listener
                // again and re-runs the length check on the restored text.
                if (!newValue.matches(
                        "\\d{0,7}([\\.]\\d{0,4})?")) {
                    unlockCodeText.setText(oldValue);
                }
            }
        });
    }

    /**
     * slides the images in the getting started screen when the next button is pressed.
     * @param event - the triggering event
     */
    @FXML
    private void onPlay(Event event){
        startAnimation(imgContainer);
    }

    private void resetAnimation(HBox hbox){
        nextBtn.setDisable(false);

        if(imageCount > 0){
            // Moves the row back by every step taken, almost instantly; e.g. with imageCount 2 it
            // shifts +1430 px so the first image shows again.
            TranslateTransition trans = new TranslateTransition(Duration.seconds(.001), hbox);
            trans.setByX(imageCount * IMG_WIDTH);
            trans.setInterpolator(Interpolator.EASE_BOTH);

            trans.play();
            imageCount = 0;
        }

    }
    private void startAnimation(HBox hbox){

        // If the last image has not been reached yet...
        if (imageCount < 2){

            // The button stays disabled for the one-second slide so repeated clicks cannot start
            // overlapping moves or push imageCount past 2.
            nextBtn.setDisable(true);

            Timeline animation = new Timeline(
                    new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent arg0) {
                            //work is complete
                            nextBtn.setDisable(false);
                        }
                    }));

            animation.setCycleCount(1);
            animation.play();

            // Counted before the move starts, so a count of 2 means the third and last image is on
            // its way into view.
            imageCount++;
            TranslateTransition trans = new TranslateTransition(Duration.seconds(1), hbox);
            trans.setByX(-IMG_WIDTH);
            trans.setInterpolator(Interpolator.EASE_BOTH);

            trans.play();

            // On the last image the button reads Finish, and the next press takes the else branch
            // below instead of sliding further.
            if(imageCount == 2){
                nextBtn.setText("Finish");
            }
        }

        else {
            viewTabs.getSelectionModel().select(updateFirmwareTab);
        }

    }

    @FXML
    private void onTabSelectionChange(Event event){
        // The handler is attached to each tab, so the event source is the tab whose selection
        // changed; it also fires when a tab is deselected, hence the isSelected checks.
        Tab tab = (Tab)event.getSource();
        // Returning to the getting-started tab restores the button text and snaps back to the
        // first image, so the tutorial can be replayed.
        if(tab.isSelected() && "gettingStarted".equals(tab.getId())){
            nextBtn.setText("Next");
            resetAnimation(imgContainer);
        }else if(tab.isSelected() && "about".equals(tab.getId())){
            initAboutTab();
        }

    }


    private void InitializeKPDPController(){
        if (!kpdpEngineStarted) {
            initKpdpController();
            System.out.println("Initializing KPDP Controller... ");
        }
    }

    @FXML
    private void onLoadFirmware(MouseEvent event){

        // Read before the update starts; only an explicit false counts, so a null answer means no
        // reconnect prompt is scheduled.
        boolean reconnectMayFail = Boolean.FALSE.equals(kpdpController.isBootloaderMode());

        msgComplete.setVisible(false);
        System.out.print("Button Action for loadFirmwareBtn");
        // Marks the update step as started; the separate success label is set only when the
        // controller's handler fires.
        updateFirmware.setState(TriStateLabelState.SUCCESS);

        // The update runs through the controller; the handler only marks success and logs it, and
        // the button state is refreshed once the update has started so a second click sees it in
        // progress.
        kpdpController.updateFirmware(firmware.getData(), new EventHandler(){
            @Override
            public void handle(Event myEvent) {
                firmwareUpdatedSuccessfully.setState(TriStateLabelState.SUCCESS);
                txtLog.appendText("\nFirmware Updated Successfully");
            }
        });
        loadFirmwareBtn.setDisable(shouldDisableLoadFirmwareButton());

        // show disconnect message
        if(reconnectMayFail){
            // Checks the controller state again after ten seconds; the window keeps responding
            // meanwhile. No controller at all by then counts as not in bootloader mode.
            Timeline wait = new Timeline(
                    new KeyFrame(Duration.seconds(10), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent arg0) {
                            if(!Boolean.TRUE.equals(kpdpController.isBootloaderMode())){
                                Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.OK);
                                alert.setTitle("Disconnected");
                                alert.setHeaderText("USB Controller Disconnected");
                                alert.setContentText("Please disconnect then reconnect the USB cable from your laptop to your generator controller to complete the firmware update");
                                alert.show();
                            }
                        }
                    }));
            wait.play();
        }


    }

    private void initAboutTab(){
        // getImplementationVersion gives the manifest's version, or null when the package has
        // none, which would show as "Version: null".
        String implementationVersion = getClass().getPackage().getImplementationVersion();
        aboutVersion.setText("Version: " + implementationVersion);

        // The year is taken from the system clock each time the About tab is opened.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        copyrightYearLabel.setText("\u00A9" + year + " Acme Corporation");

    }

    /**
     * Returns all six checklist labels to NOT_SET.
     */
    private void resetFirmwareTriStates(){
        selectFirmware.setState(TriStateLabelState.NOT_SET);
        firmwareUpgrade.setState(TriStateLabelState.NOT_SET);
        compatibleFirmware.setState(TriStateLabelState.NOT_SET);
        connectLaptopToController.setState(TriStateLabelState.NOT_SET);
        updateFirmware.setState(TriStateLabelState.NOT_SET);
        firmwareUpdatedSuccessfully.setState(TriStateLabelState.NOT_SET);
    }
    /**
     * Same steps as resetAnimation: re-enables the Next button and snaps the slides back to the
     * first image.
     */
    private void compatibleFirmware(HBox hbox){
        nextBtn.setDisable(false);

        if(imageCount > 0){
            TranslateTransition trans = new TranslateTransition(Duration.seconds(.001), hbox);
            trans.setByX(imageCount * IMG_WIDTH);
            trans.setInterpolator(Interpolator.EASE_BOTH);

            trans.play();
            imageCount = 0;
        }

    }

    private void initKpdpController(){
        kpdpController = new KpdpController();
        // The firmware holder is created here, next to the controller, because its change handler
        // and the button check read both objects.
        firmware  = new Firmware();

        // add an event handler for the connect method
        kpdpController.setOnConnect(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Runs when the USB link is up, so the serial number, version and device read from
                // kpdpController here are those of the newly connected unit.
                deviceSerialNumber = kpdpController.getSerialNumber();
                System.out.println("Product ID of controller " + kpdpController.getProductId());

                viewTabs.getTabs().add(2, unlockController);
                deviceNetworkConnectionEstablished = kpdpController.getNetworkConnectionEstablished();

                deviceUsbStatusMessage = "";

                reconnectMessage.setVisible(false);

                firmwareVersion.setText(kpdpController.getVersion());
                // Giving the firmware its target device allows a compatibility result, which the
                // button check needs to be 0.
                firmware.setTargetDevice(kpdpController.getDevice());
                loadFirmwareBtn.setDisable(shouldDisableLoadFirmwareButton());
                connectLaptopToController.setText("Controller connected to laptop with USB-A to USB mini-B cable");
                connectLaptopToController.setState(TriStateLabelState.SUCCESS);
            }
        });

        kpdpController.setOnServiceRespond(new ServiceRespondEventHandler() {
            @Override
            public void handle(int request, int result, ByteBuf buffer) {


                // Reads the first two bytes of the reply as a signed short and advances the
                // buffer's reader index; the request and result arguments are not consulted.
                short response = buffer.readShort();
                System.out.println("response "+response);

                // Replies that map to none of the three outcomes show no dialog.
                if(unlockCode.getUnlockResult(response).equals(UnlockCode.UnlockDeviceResponse.UnlockSuccess)){
                        showUnlockMessage("Registration Successful", "","Registration Successful");
                }else if((unlockCode.getUnlockResult(response).equals(UnlockCode.UnlockDeviceResponse.UnlockFail))){
                    showUnlockMessage("Invalid Registration Code", "","Invalid Registration Code");
                }else if((unlockCode.getUnlockResult(response).equals(UnlockCode.UnlockDeviceResponse.UnlockAlready))){
                    showUnlockMessage("Already Registered", "", "This Device is already registered");
                }
            }
        });

        // add an event handler for the disconnect method
        kpdpController.setOnDisconnect(new EventHandler() {
            @Override
            public void handle(Event event) {
                deviceUsbStatusMessage = "";

                // Leaving the unlock tab selected would not be possible once it is removed, so the
                // update tab is selected explicitly.
                viewTabs.getTabs().remove(unlockController);
                viewTabs.getSelectionModel().select(updateFirmwareTab);

                txtLog.appendText("\nPlease connect your laptop to the generator controller with a USB A to USB mini-B cable");

                // Clearing the target device lets the button check see that no device is
                // connected, and the FAIL state shows the cable step as undone.
                firmware.setTargetDevice(null);
                loadFirmwareBtn.setDisable(shouldDisableLoadFirmwareButton());

                connectLaptopToController.setState(TriStateLabelState.FAIL);
                connectLaptopToController.setText("Controller connected to laptop with USB-A to USB mini-B cable");

            }
        });

        kpdpController.setOnConnecting(new EventHandler() {
            @Override
            public void handle(Event event) {
                // A connection attempt resets the cable step to NOT_SET until the connect or
                // disconnect handler decides it.
                deviceUsbStatusMessage = " (Connecting...)";
                connectLaptopToController.setState(TriStateLabelState.NOT_SET);
                connectLaptopToController.setText("Controller connecting to laptop...");
                txtLog.appendText("\nConnecting controller...");
                loadFirmwareBtn.setDisable(shouldDisableLoadFirmwareButton());
            }
        });

        firmware.setOnChanged(new EventHandler() {
            @Override
            public void handle(Event event) {
                firmwareLocationTextField.setText(firmware.getFileFullPath());

                selectedFirmwareVersion.setText(firmware.getVersion());

                // Compatibility above 0 means the check is still running, 0 means compatible and
                // below 0 means incompatible; only 0 lets the load button enable.
                int c = firmware.getCompatibility();
                if (c > 0){
                    // checking for firmware compatibility
                    txtLog.appendText("\nChecking controller firmware compatibility...");
                } else if(0 == c) {
                    // firmware is compatible
                    txtLog.appendText("\nSelected firmware is compatible with controller");
                    compatibleFirmware.setState(TriStateLabelState.SUCCESS);
                } else {
                    txtLog.appendText("\nSelected firmware file is not compatible with controller - please choose a different one");
                    compatibleFirmware.setState(TriStateLabelState.FAIL);
                }

                loadFirmwareBtn.setDisable(shouldDisableLoadFirmwareButton());

            }
        });

        kpdpEngineStarted = true;
    }

    public  void showUnlockMessage(String title, String header, String content){
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

           alert.show();
    }
    @FXML
    private  void  onUnlockDeviceClick(MouseEvent event){

        // Converts the code with the platform default charset; digits and a dot give one byte per
        // character in the usual charsets, e.g. five bytes for a five-digit code.
        byte[] codeInbytes = unlockCodeText.getText().getBytes();
        kpdpController.setUnlockDevice(codeInbytes);
    }

    @FXML
    private void onChooseFirmware(MouseEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose Firmware");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("BIN files (*.bin)", "*.bin");
        fileChooser.getExtensionFilters().add(extFilter);

        // With a null owner the dialog is not tied to the main window; cancelling returns null and
        // leaves the current selection unchanged.
        File file = fileChooser.showOpenDialog(null);
        if (file != null) {
            System.out.println("You chose to open this file: " + file.getPath());
            // Setting the path goes through the firmware object, whose change handler updates the
            // path field, version label and compatibility label.
            firmware.setFileFullPath(file.getPath());
            selectFirmware.setState(TriStateLabelState.SUCCESS);
        }
    }

    private Boolean shouldDisableLoadFirmwareButton() {
        // Holds true when the selected file would not be an upgrade, and it also drives the
        // upgrade label below.
        Boolean selectedFirmwareIsNotUpgrade;
        try
        {
            // A NullPointerException when no controller or device is present, or a failed version
            // comparison, falls to the catch and counts as not an upgrade.
            if (kpdpController.getDevice().isBootloader()) {
                // bootloaders can always be upgraded
                selectedFirmwareIsNotUpgrade = false;
            } else {
                // The connected version is the first argument, so loading is refused only when the
                // device already has a newer version; e.g. 1.2.3 on the device against a 1.2.4
                // file gives false, and equal versions also give false, so re-installing the same
                // version is allowed.
                selectedFirmwareIsNotUpgrade = version1GreaterThanVersion2(firmwareVersion.getText(), selectedFirmwareVersion.getText());
            }
        } catch (Exception ex) {
            // no device connected or versions could not be compared
            selectedFirmwareIsNotUpgrade = true;
        }

        // set the firmware upgrade tri state label
        if (selectedFirmwareIsNotUpgrade) {
            firmwareUpgrade.setState(TriStateLabelState.FAIL);
        } else {
            firmwareUpgrade.setState(TriStateLabelState.SUCCESS);
        }

        // Loading is enabled only when every check passes: both objects exist, neither version
        // label still shows the "TBD" placeholder, the path has more than seven characters, the
        // firmware is compatible, no update is in progress and the file is an upgrade.
        return kpdpController == null
                || firmware == null
                || "TBD".equals(selectedFirmwareVersion.getText())
                || "TBD".equals(firmwareVersion.getText())
                || firmwareLocationTextField.getText() == null
                || firmwareLocationTextField.getText().length() <= 7
                || firmware.getCompatibility() != 0
                || kpdpController.getIsUpdatingFirmware()
                || selectedFirmwareIsNotUpgrade;
    }

    private Boolean version1GreaterThanVersion2 (String version1, String version2) throws Exception {

        // this method returns true when version1 is newer than version2

        // this string expected to be in format major.minor.build (3 properties)

        String[] version1Values = version1.split("\\.");
        String[] version2Values = version2.split("\\.");

        if (version1Values.length >= 3 && version2Values.length >= 3) {
            for (int i = 0; i < 3; i++) {
                // Parts are compared as numbers, not text; e.g. "1.10.0" against "1.9.5" stops at
                // the second part with 10 > 9 and returns true. A non-numeric part throws
                // NumberFormatException.
                int val1 = Integer.parseInt(version1Values[i]);
                int val2 = Integer.parseInt(version2Values[i]);
                if (val1 > val2) { return true; }
                if (val1 < val2) { return false; }
            }
            return false;
        } else {
            // Fewer than three parts throws, and the button check treats that as not an upgrade.
            throw new Exception("string1: " + version1 + " or string2: " + version2 + " did not follow the expected major.minor.build naming convention");
        }
    }

    /**
     * Stores the window that shows this view; initialize does not set it.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

}
