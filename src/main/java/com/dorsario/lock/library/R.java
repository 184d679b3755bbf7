package com.dorsario.lock.library;

public final class R {

	public static final class dimen {

		public static int activity_horizontal_margin = com.dorsario.lock.sdk.R.dimen.activity_horizontal_margin;

		public static int activity_vertical_margin = com.dorsario.lock.sdk.R.dimen.activity_vertical_margin;

		public static int fab_margin = com.dorsario.lock.sdk.R.dimen.fab_margin;

		public static int common_btn_corner_radius = com.dorsario.lock.sdk.R.dimen.common_btn_corner_radius;

		public static int common_divider_line_size = com.dorsario.lock.sdk.R.dimen.common_divider_line_size;

		public static int text_size_24 = com.dorsario.lock.sdk.R.dimen.text_size_24;
		public static int text_size_16 = com.dorsario.lock.sdk.R.dimen.text_size_16;

		public static int btn_width_code = com.dorsario.lock.sdk.R.dimen.btn_width_code;
		public static int btn_height_code = com.dorsario.lock.sdk.R.dimen.btn_height_code;

		public static int btn_height = com.dorsario.lock.sdk.R.dimen.btn_height;

		public static int btn_margin_top = com.dorsario.lock.sdk.R.dimen.btn_margin_top;

        public static int common_horizon_margin = com.dorsario.lock.sdk.R.dimen.common_horizon_margin;

	}

	public static final class drawable {

		public static int bg_green_circle = com.dorsario.lock.sdk.R.drawable.bg_green_circle;

		public static int btn_bg_dark_blue = com.dorsario.lock.sdk.R.drawable.btn_bg_dark_blue;

		public static int btn_bg_disabled = com.dorsario.lock.sdk.R.drawable.btn_bg_disabled;

        public static int ic_lamp = com.dorsario.lock.sdk.R.drawable.ic_lamp;

        public static int btn_dark_blue_normal = com.dorsario.lock.sdk.R.drawable.btn_dark_blue_normal;
        public static int btn_dark_blue_pressed = com.dorsario.lock.sdk.R.drawable.btn_dark_blue_pressed;
	}

	public static final class color {

		public static int light_green = com.dorsario.lock.sdk.R.color.light_green;

		public static int light_gray = com.dorsario.lock.sdk.R.color.light_gray;

		public static int key_enabled = com.dorsario.lock.sdk.R.color.key_enabled;

		public static int key_disabled = com.dorsario.lock.sdk.R.color.key_disabled;
		public static int dark_blue = com.dorsario.lock.sdk.R.color.dark_blue;
		public static int dark_blue_pressed = com.dorsario.lock.sdk.R.color.dark_blue_pressed;

		public static int colorPrimary = com.dorsario.lock.sdk.R.color.colorPrimary;

		public static int colorPrimaryDark = com.dorsario.lock.sdk.R.color.colorPrimaryDark;

		public static int colorAccent = com.dorsario.lock.sdk.R.color.colorAccent;

		public static int common_disable = com.dorsario.lock.sdk.R.color.common_disable;

        public static int gray_white = com.dorsario.lock.sdk.R.color.gray_white;

        public static int common_blue = com.dorsario.lock.sdk.R.color.common_blue;

        public static int common_divider_color = com.dorsario.lock.sdk.R.color.common_divider_color;
        public static int common_dark = com.dorsario.lock.sdk.R.color.common_dark;
        public static int common_gray = com.dorsario.lock.sdk.R.color.common_gray;
        public static int dark_gray = com.dorsario.lock.sdk.R.color.dark_gray;
	}

	public static final class style {

		public static int AppBaseTheme = com.dorsario.lock.sdk.R.style.AppBaseTheme;

		public static int AppTheme = com.dorsario.lock.sdk.R.style.AppTheme;

		public static int ServiceRow = com.dorsario.lock.sdk.R.style.ServiceRow;

		public static int ServiceHeaderRow = com.dorsario.lock.sdk.R.style.ServiceHeaderRow;

		public static int ServiceHeaderItem = com.dorsario.lock.sdk.R.style.ServiceHeaderItem;

		public static int ServiceItem = com.dorsario.lock.sdk.R.style.ServiceItem;

		public static int ServiceItemValue = com.dorsario.lock.sdk.R.style.ServiceItemValue;

		public static int MyWidget = com.dorsario.lock.sdk.R.style.MyWidget;

		public static int MyWidget_Button = com.dorsario.lock.sdk.R.style.MyWidget_Button;

		public static int MyWidget_Divider = com.dorsario.lock.sdk.R.style.MyWidget_Divider;

		public static int MyWidget_Divider_Horizontal_Margin = com.dorsario.lock.sdk.R.style.MyWidget_Divider_Horizontal_Margin;

		public static int MyWidget_Divider_Horizontal = com.dorsario.lock.sdk.R.style.MyWidget_Divider_Horizontal;

		public static int aboutStyle = com.dorsario.lock.sdk.R.style.aboutStyle;

		public static int listItemStyle = com.dorsario.lock.sdk.R.style.listItemStyle;

		public static int nameStyle_inactive = com.dorsario.lock.sdk.R.style.nameStyle_inactive;

		public static int nameStyle = com.dorsario.lock.sdk.R.style.nameStyle;

		public static int statusStyle_Disabled = com.dorsario.lock.sdk.R.style.statusStyle_Disabled;

		public static int statusStyle_Failure = com.dorsario.lock.sdk.R.style.statusStyle_Failure;

		public static int statusStyle_Busy = com.dorsario.lock.sdk.R.style.statusStyle_Busy;

		public static int statusStyle = com.dorsario.lock.sdk.R.style.statusStyle;

		public static int statusStyle_Success = com.dorsario.lock.sdk.R.style.statusStyle_Success;

		public static int devlistStyle = com.dorsario.lock.sdk.R.style.devlistStyle;

		public static int nameStyleSelected = com.dorsario.lock.sdk.R.style.nameStyleSelected;

		public static int statusStyleSmall = com.dorsario.lock.sdk.R.style.statusStyleSmall;

		public static int dataStyle = com.dorsario.lock.sdk.R.style.dataStyle;

		public static int dataStyle2 = com.dorsario.lock.sdk.R.style.dataStyle2;

		public static int dataStyle1 = com.dorsario.lock.sdk.R.style.dataStyle1;

		public static int logStyle = com.dorsario.lock.sdk.R.style.logStyle;

		public static int dirStyle = com.dorsario.lock.sdk.R.style.dirStyle;

		public static int infoStyle = com.dorsario.lock.sdk.R.style.infoStyle;

		public static int tabwidgetStyle = com.dorsario.lock.sdk.R.style.tabwidgetStyle;

		public static int tbStartStyle = com.dorsario.lock.sdk.R.style.tbStartStyle;

	}

	public static final class id {

		public static int btn_start = com.dorsario.lock.sdk.R.id.btn_start;

        public static int btn_load_a = com.dorsario.lock.sdk.R.id.btn_load_a;
        public static int btn_load_b = com.dorsario.lock.sdk.R.id.btn_load_b;
        public static int tw_file = com.dorsario.lock.sdk.R.id.tw_file;
        public static int pb_progress = com.dorsario.lock.sdk.R.id.pb_progress;
        public static int tw_log = com.dorsario.lock.sdk.R.id.tw_log;
        public static int tw_target = com.dorsario.lock.sdk.R.id.tw_target;
        public static int tw_info = com.dorsario.lock.sdk.R.id.tw_info;

        public static int fw_activity_update_img=com.dorsario.lock.sdk.R.id.fw_activity_update_img;

        public static int firmware_update_tv_version_name = com.dorsario.lock.sdk.R.id.firmware_update_tv_version_name;
        public static int firmware_update_btn_submit = com.dorsario.lock.sdk.R.id.firmware_update_btn_submit;
        public static int firmware_update_tv_progress = com.dorsario.lock.sdk.R.id.firmware_update_tv_progress;
        public static int firmware_update_tv_specification = com.dorsario.lock.sdk.R.id.firmware_update_tv_specification;
        public static int firmware_update_tv_update_log = com.dorsario.lock.sdk.R.id.firmware_update_tv_update_log;
	}

	public static final class layout {

        public static int activity_fwupdate = com.dorsario.lock.sdk.R.layout.activity_fwupdate;

		public static int margin_divider_horizontal = com.dorsario.lock.sdk.R.layout.margin_divider_horizontal;

        public static int activity_firmware_update = com.dorsario.lock.sdk.R.layout.activity_firmware_update;
	}

	public static final class string {

		public static int scan_timed_out = com.dorsario.lock.sdk.R.string.scan_timed_out;

		public static int the_upgrade_aborted_after_exiting = com.dorsario.lock.sdk.R.string.the_upgrade_aborted_after_exiting;

		public static int no_image = com.dorsario.lock.sdk.R.string.no_image;

		public static int discovering_services = com.dorsario.lock.sdk.R.string.discovering_services;

		public static int device_returns_data_format_error = com.dorsario.lock.sdk.R.string.device_returns_data_format_error;

		public static int btn_txt_confirm = com.dorsario.lock.sdk.R.string.btn_txt_confirm;

		public static int key_cate_hotel = com.dorsario.lock.sdk.R.string.key_cate_hotel;

		public static int device_cate_office = com.dorsario.lock.sdk.R.string.device_cate_office;

		public static int library_app_name = com.dorsario.lock.sdk.R.string.library_app_name;

		public static int null_no = com.dorsario.lock.sdk.R.string.null_no;

		public static int unsupported_operation = com.dorsario.lock.sdk.R.string.unsupported_operation;

		public static int cur_image = com.dorsario.lock.sdk.R.string.cur_image;

		public static int device_cate_home = com.dorsario.lock.sdk.R.string.device_cate_home;

		public static int file_exception = com.dorsario.lock.sdk.R.string.file_exception;

		public static int key_error_password_error = com.dorsario.lock.sdk.R.string.key_error_password_error;

		public static int idle = com.dorsario.lock.sdk.R.string.idle;

		public static int insert_table_commonkeys = com.dorsario.lock.sdk.R.string.insert_table_commonkeys;

		public static int bluetooth_is_not_available = com.dorsario.lock.sdk.R.string.bluetooth_is_not_available;

		public static int cancle = com.dorsario.lock.sdk.R.string.cancle;

		public static int delete_by_id = com.dorsario.lock.sdk.R.string.delete_by_id;

		public static int drop_table_key_report = com.dorsario.lock.sdk.R.string.drop_table_key_report;

		public static int title_oad = com.dorsario.lock.sdk.R.string.title_oad;

		public static int please_open_bluetooth = com.dorsario.lock.sdk.R.string.please_open_bluetooth;

		public static int qian_yi = com.dorsario.lock.sdk.R.string.qian_yi;

		public static int create_table_commonkeys = com.dorsario.lock.sdk.R.string.create_table_commonkeys;

		public static int clear_table_commonkeys = com.dorsario.lock.sdk.R.string.clear_table_commonkeys;

		public static int oad_dialog_old_fw_0_89_cc26xx = com.dorsario.lock.sdk.R.string.oad_dialog_old_fw_0_89_cc26xx;

		public static int update_table_commonkeys_modify_key_name = com.dorsario.lock.sdk.R.string.update_table_commonkeys_modify_key_name;

		public static int error_no_permission = com.dorsario.lock.sdk.R.string.error_no_permission;

		public static int error_time_out = com.dorsario.lock.sdk.R.string.error_time_out;

		public static int query_by_id = com.dorsario.lock.sdk.R.string.query_by_id;

		public static int load_image_a = com.dorsario.lock.sdk.R.string.load_image_a;

		public static int load_image_b = com.dorsario.lock.sdk.R.string.load_image_b;

		public static int load_image_c = com.dorsario.lock.sdk.R.string.load_image_c;

		public static int connection_timed_out_ = com.dorsario.lock.sdk.R.string.connection_timed_out_;

		public static int access_control = com.dorsario.lock.sdk.R.string.access_control;

		public static int cancel = com.dorsario.lock.sdk.R.string.cancel;

		public static int start_prog = com.dorsario.lock.sdk.R.string.start_prog;

		public static int update_table_commonkeys_open_door = com.dorsario.lock.sdk.R.string.update_table_commonkeys_open_door;

		public static int faster_unloc = com.dorsario.lock.sdk.R.string.faster_unloc;

		public static int drop_table_commonkeys = com.dorsario.lock.sdk.R.string.drop_table_commonkeys;

		public static int motorcycle = com.dorsario.lock.sdk.R.string.motorcycle;

		public static int try_again_late = com.dorsario.lock.sdk.R.string.try_again_late;

		public static int unknown_type = com.dorsario.lock.sdk.R.string.unknown_type;

		public static int update_table_commonkeys_modify_password = com.dorsario.lock.sdk.R.string.update_table_commonkeys_modify_password;

		public static int successfully_opened_the_door = com.dorsario.lock.sdk.R.string.successfully_opened_the_door;

		public static int prog_ogoing = com.dorsario.lock.sdk.R.string.prog_ogoing;

		public static int update_table_commonkeys_modify_localauthortimes_name = com.dorsario.lock.sdk.R.string.update_table_commonkeys_modify_localauthortimes_name;

		public static int password_format_error = com.dorsario.lock.sdk.R.string.password_format_error;

		public static int no_image_sel = com.dorsario.lock.sdk.R.string.no_image_sel;

		public static int device_error_not_ble = com.dorsario.lock.sdk.R.string.device_error_not_ble;

		public static int key_cate_village = com.dorsario.lock.sdk.R.string.key_cate_village;

		public static int safe_deposit_box = com.dorsario.lock.sdk.R.string.safe_deposit_box;

		public static int new_image = com.dorsario.lock.sdk.R.string.new_image;

		public static int unknown_error = com.dorsario.lock.sdk.R.string.unknown_error;

		public static int retrying = com.dorsario.lock.sdk.R.string.retrying;

		public static int key_cate_gate = com.dorsario.lock.sdk.R.string.key_cate_gate;

		public static int the_key_is_disabled = com.dorsario.lock.sdk.R.string.the_key_is_disabled;

		public static int firmware_menu_new_version = com.dorsario.lock.sdk.R.string.firmware_menu_new_version;
		public static int firmware_hint_disconnected = com.dorsario.lock.sdk.R.string.firmware_hint_disconnected;
		public static int firmware_hint_canceled = com.dorsario.lock.sdk.R.string.firmware_hint_canceled;
		public static int firmware_hint_failed_eeprom = com.dorsario.lock.sdk.R.string.firmware_hint_failed_eeprom;
		public static int firmware_hint_failed_code = com.dorsario.lock.sdk.R.string.firmware_hint_failed_code;
		public static int firmware_hint_update_failed = com.dorsario.lock.sdk.R.string.firmware_hint_update_failed;
		public static int firmware_hint_back = com.dorsario.lock.sdk.R.string.firmware_hint_back;
		public static int firmware_hint_update_success_specification = com.dorsario.lock.sdk.R.string.firmware_hint_update_success_specification;
		public static int firmware_hint_update_success_title = com.dorsario.lock.sdk.R.string.firmware_hint_update_success_title;
		public static int firmware_hint_getting = com.dorsario.lock.sdk.R.string.firmware_hint_getting;
		public static int firmware_hint_downloading = com.dorsario.lock.sdk.R.string.firmware_hint_downloading;
		public static int firmware_hint_get_version = com.dorsario.lock.sdk.R.string.firmware_hint_get_version;
		public static int firmware_hint_error_no_zip = com.dorsario.lock.sdk.R.string.firmware_hint_error_no_zip;
		public static int firmware_hint_error_zip = com.dorsario.lock.sdk.R.string.firmware_hint_error_zip;
		public static int firmware_hint_error_network = com.dorsario.lock.sdk.R.string.firmware_hint_error_network;
		public static int firmware_hint_error_download = com.dorsario.lock.sdk.R.string.firmware_hint_error_download;
		public static int firmware_hint_error_data = com.dorsario.lock.sdk.R.string.firmware_hint_error_data;
		public static int firmware_hint_error_connect = com.dorsario.lock.sdk.R.string.firmware_hint_error_connect;
		public static int firmware_hint_validate_data = com.dorsario.lock.sdk.R.string.firmware_hint_validate_data;
		public static int firmware_lock_update_success_specification = com.dorsario.lock.sdk.R.string.firmware_lock_update_success_specification;

		public static int firmware_device_not_found = com.dorsario.lock.sdk.R.string.firmware_device_not_found;
		public static int firmware_btn_connecting = com.dorsario.lock.sdk.R.string.firmware_btn_connecting;
		public static int firmware_btn_getting = com.dorsario.lock.sdk.R.string.firmware_btn_getting;
		public static int firmware_btn_retry = com.dorsario.lock.sdk.R.string.firmware_btn_retry;
		public static int firmware_btn_stop = com.dorsario.lock.sdk.R.string.firmware_btn_stop;
		public static int firmware_btn_failed = com.dorsario.lock.sdk.R.string.firmware_btn_failed;
		public static int firmware_btn_submit = com.dorsario.lock.sdk.R.string.firmware_btn_submit;
		public static int firmware_btn_updating = com.dorsario.lock.sdk.R.string.firmware_btn_updating;
		public static int firmware_btn_handshaking = com.dorsario.lock.sdk.R.string.firmware_btn_handshaking;
		public static int firmware_btn_update_success = com.dorsario.lock.sdk.R.string.firmware_btn_update_success;
		public static int firmware_hint_connect_out_time_title = com.dorsario.lock.sdk.R.string.firmware_hint_connect_out_time_title;
		public static int oad_dialog_programming_finished = com.dorsario.lock.sdk.R.string.oad_dialog_programming_finished;

		public static int firmware_hint_set = com.dorsario.lock.sdk.R.string.firmware_hint_set;
		public static int update_ok = com.dorsario.lock.sdk.R.string.update_ok;
		public static int talk_control = com.dorsario.lock.sdk.R.string.talk_control;
		public static int please_press_set_key = com.dorsario.lock.sdk.R.string.please_press_set_key;
		public static int the_interior_has_been_locked = com.dorsario.lock.sdk.R.string.the_interior_has_been_locked;
		public static int the_door_lock_has_been_cleared = com.dorsario.lock.sdk.R.string.the_door_lock_has_been_cleared;

        public static int key_matching_is_full = com.dorsario.lock.sdk.R.string.key_matching_is_full;
        public static int error_finger_print_count_overflow = com.dorsario.lock.sdk.R.string.error_finger_print_count_overflow;

        public static int key_cate_building = com.dorsario.lock.sdk.R.string.key_cate_building;
        public static int key_cate_garage = com.dorsario.lock.sdk.R.string.key_cate_garage;
        public static int key_cate_garage_name = com.dorsario.lock.sdk.R.string.key_cate_garage_name;

		public static int connection_timed_out = com.dorsario.lock.sdk.R.string.connection_timed_out;
	}

	public static final class array {

		public static int company_door = com.dorsario.lock.sdk.R.array.company_door;
		public static int ds_door = com.dorsario.lock.sdk.R.array.ds_door;
		public static int elevator_in_door = com.dorsario.lock.sdk.R.array.elevator_in_door;
		public static int family_door = com.dorsario.lock.sdk.R.array.family_door;
		public static int hotel_door = com.dorsario.lock.sdk.R.array.hotel_door;
		public static int jzq_door = com.dorsario.lock.sdk.R.array.jzq_door;
		public static int talk_door = com.dorsario.lock.sdk.R.array.talk_door;
		public static int village_door = com.dorsario.lock.sdk.R.array.village_door;
		public static int village_public_door = com.dorsario.lock.sdk.R.array.village_public_door;
	}
}
