package com.example.tableorder.connections

class Urls {

    companion object {

        private const val baseUrl = "https://tableorder-api.example/RestaurantApi/management.php/"

        //This is the login URL
        const val login = baseUrl + "login"

        /**
         * URLs ending in "=" take an id appended as the query value.
         */
        const val tables = baseUrl + "tables?site_id="

        // THIS IS THE GET MAPPING TO GET ORDERS
        var fetchOrders = baseUrl + "orders?server_id="

        /**
         * URLs ending in "/" take a path segment appended.
         */
        var generateInvoice = baseUrl + "orders/"

        var getMenuItems = baseUrl + "menu_items/"

        var getCategories = baseUrl + "categories/"

        var getChildrenMenus = baseUrl + "menu_children/"

        var getCategoryById = baseUrl + "categories?id="

        // Update an order by id
        var updateOrder = baseUrl + "orders?id="

    }

}
