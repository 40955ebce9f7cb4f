/* Shared by the flight pages. Page to app: the page goes to "copter://name?key=value&..." (command_key + command),
   which the screen's getCommand parses. App to page: the app runs javascript:name(args); each such function
   shows its arguments in its line of the "From the app" list. */
var FLIGHT_FNS = ("showbattery showheight showspeed showdistance showsatellite showmode showTime setHdop " +
    "attentionMessage lock_connect lockevent unconnected connectsuccess setheartbeat copter_3d getlnglat " +
    "showmylocation showtakeoffpoint setLastCenter setmaplayer setmeasure setnetEnvironmet setGps show_hdop_bad " +
    "avatarFreeTip avatarPeaceTip avatarTip1 avatarTip8 avatarTip10 avatarTip11 avatarTip12 avatarTip13 avatarTip14 " +
    "cameraSetFailed cameraSetSuccess closeCountdown countdown ehangNoflyBan1 elralioCancelAvatar elralioHidePlan " +
    "elralioNoflyBan elralioOrbiting elralioPlanFlyed elralioQuitOrbiting elralioRtlShow elralioSetBMS " +
    "elralioSetLowBattery elralioSetRtlPause elralioSetRtlVertical elralioShowMode freshmanTip hideCameraDefautSetting " +
    "hideCameraSetting hideCopterUpdown hideEshootChoose hideGimbalModify hideGimbalMovement hideMap hideModeMask " +
    "hideNoTfCard hideRecording hideSearching hideStartBtn hideTakeoffBox hideTip24 hideUnlockTip maxHeightTip " +
    "myRefresh openMultiPlan photoAck photoMode photoSuccess photomode2 pushPolygonArr setAutoRecode " +
    "setCameraSettingMode setChangeMode setElralioISO setGimbalControl setGimbalMovement setLyCamera setMymode " +
    "setNoFlyPolygon setNoPoint setNoflyZoom setPhotoQuality setPhotoResolution setPilotLight setVideoQuality " +
    "setVideoSize setfollowed setgimbalheading setgimbalpitch setpointtogo showActionDiv showBadSearched " +
    "showBluetooth showCameraSetting showCancelHover showEshootChoose showFlyLeft showGimbalModify " +
    "showGimbalMovement showNoTfCard showOrbitDiv showRecording showSearched showSearching showSetButton " +
    "showSixModify showSmartChooseDiv showTakeoffBox showTakeoffBtn showTakeoffMode showUnlockBox showUnlockBtn " +
    "showUnlockTip show_rtl_tip smartStartSuccess stopTeaching teachTip1 teachTip11 teachTip12 teachTip13 " +
    "teachTip14 teachTip22 teachTip23 videomode2 videomode4").split(" ");

var sendQueue = [], sending = false;

/* One navigation at a time: a second one started at once would cancel the first. */
function send(url) {
    sendQueue.push(url);
    if (!sending) sendNext();
}

function sendNext() {
    sending = sendQueue.length > 0;
    if (sending) {
        location.href = sendQueue.shift();
        setTimeout(sendNext, 150);
    }
}

function show(name, args) {
    var li = document.getElementById("fn-" + name), text = [];
    for (var i = 0; i < args.length; i++) {
        text.push(typeof args[i] == "object" ? JSON.stringify(args[i]) : String(args[i]));
    }
    li.lastChild.textContent = text.length ? text.join(", ") : "(called)";
    li.className = "hit";
}

/* The app sends myRefresh after a page error: say again that the page is ready. */
function myRefresh() {
    show("myRefresh", arguments);
    send("copter://youcansetexceptmap");
}

window.onload = function () {
    var body = document.body, list = document.getElementById("fns");
    var names = FLIGHT_FNS.concat((body.getAttribute("data-fns") || "").split(" "));
    names.forEach(function (name) {
        if (!name || document.getElementById("fn-" + name)) return;
        var li = document.createElement("li");
        li.id = "fn-" + name;
        li.appendChild(document.createElement("b")).textContent = name;
        li.appendChild(document.createElement("span"));
        list.appendChild(li);
        if (typeof window[name] != "function") {
            window[name] = function () { show(name, arguments); };
        }
    });
    /* A form sends its action with the filled fields as the query, in the order of the fields. */
    document.addEventListener("submit", function (e) {
        e.preventDefault();
        var form = e.target, query = [];
        for (var i = 0; i < form.elements.length; i++) {
            var field = form.elements[i];
            if (field.name && field.value !== "") query.push(field.name + "=" + field.value);
        }
        send(form.getAttribute("action") + (query.length ? "?" + query.join("&") : ""));
    });
    /* The page is ready: the screen starts sending (youcansetexceptmap), sets up the map (youcansetmap) ... */
    (body.getAttribute("data-start") || "").split(" ").forEach(function (command) {
        if (command) send("copter://" + command);
    });
};
