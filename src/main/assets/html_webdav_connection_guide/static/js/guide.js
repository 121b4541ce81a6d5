// The server swaps the address below for the phone's own address when it sends this file.
var webDavURL = "http://192.168.101.8:8989";
window.onload = function () {
    document.getElementById("winAddr").textContent = webDavURL;
    document.getElementById("macAddr").textContent = webDavURL;
};
