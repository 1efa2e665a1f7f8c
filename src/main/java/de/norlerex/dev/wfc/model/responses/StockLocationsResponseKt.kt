/*
 * Defines a fixed, read-only list of three stock locations, each with its devices and OBIS codes,
 * as a top-level property. The @file:JvmName annotation names the generated facade class
 * StockLocationsResponseKt, so Java code reads the list through
 * StockLocationsResponseKt.getTestStockLocations(). Without the annotation, the class name would
 * come from the file name as StockLocationsResponseKtKt. The list is built once, when that facade
 * class is initialised, and each access returns that same instance.
 */
@file:JvmName("StockLocationsResponseKt")

package de.norlerex.dev.wfc.model.responses

/**
 * Covers the shapes a StockLocation can take: location 1 holds one device, location 2 has devices
 * = null rather than an empty list, and location 3 holds two devices. Each device's
 * stockLocationId equals the id of the location that contains it (1, 3, 3). Device ids 1 to 3 and
 * ObisCode ids 1 to 4 do not repeat across the whole list. The third device leaves serverId and
 * branch null, along with every other optional field except model, manufacturer, construction type
 * and class, nominal size, mounting type and obisCodes.
 */
val testStockLocations: List<StockLocation> = listOf(
        StockLocation(
            id = 1,
            name = "Hauptlager",
            stockLocationNo = "L001",
            externKey = "100",
            devices = listOf(
                StockLocationDevice(
                    id = 1,
                    deviceNo = "123456789",
                    deviceType = "Stromzähler",
                    deviceModel = "EasyMeter 1000",
                    stockLocationId = 1,
                    serverId = "S001",
                    branch = 1,
                    pwd = "geheim",
                    pin = null,
                    firstConfigPin = null,
                    transformerRatioVoltage = 230.0,
                    transformerRatioCurrent = 10.0,
                    manufacturer = "EasyMeter",
                    constructionType = "Drehstromzähler",
                    constructionClass = "A",
                    functionClass = "B",
                    nominalSize = "5A",
                    energyDirection = "Import",
                    tariffNumber = "1",
                    mountingType = "Hutschiene",
                    obisCodes = listOf(
                        ObisCode(id = 1, obisTypenId = 1, obisCode = "1.8.0"),
                        ObisCode(id = 2, obisTypenId = 2, obisCode = "1.8.1")
                    )
                )
            )
        ),
        StockLocation(
            id = 2,
            name = "Kleinteilelager",
            stockLocationNo = "L002",
            externKey = "200",
            devices = null
        ),
        StockLocation(
            id = 3,
            name = "Außenlager",
            stockLocationNo = "L003",
            externKey = "300",
            devices = listOf(
                StockLocationDevice(
                    id = 2,
                    deviceNo = "987654321",
                    deviceType = "Gaszaehler",
                    deviceModel = "Gasotronic G1",
                    stockLocationId = 3,
                    serverId = "S002",
                    branch = 2,
                    pwd = null,
                    pin = null,
                    firstConfigPin = null,
                    transformerRatioVoltage = null,
                    transformerRatioCurrent = null,
                    manufacturer = "Gasotronic",
                    constructionType = "Balgengaszähler",
                    constructionClass = "B",
                    functionClass = null,
                    nominalSize = "G4",
                    energyDirection = null,
                    tariffNumber = null,
                    mountingType = "Wandmontage",
                    obisCodes = listOf(
                        ObisCode(id = 3, obisTypenId = 3, obisCode = "0.0.0")
                    )
                ),
                StockLocationDevice(
                    id = 3,
                    deviceNo = "ABCDEFGHI",
                    deviceType = "Wasserzähler",
                    deviceModel = "AquaMeter 500",
                    stockLocationId = 3,
                    serverId = null,
                    branch = null,
                    pwd = null,
                    pin = null,
                    firstConfigPin = null,
                    transformerRatioVoltage = null,
                    transformerRatioCurrent = null,
                    manufacturer = "AquaMeter",
                    constructionType = "Mehrstrahlwasserzähler",
                    constructionClass = "C",
                    functionClass = null,
                    nominalSize = "Q3",
                    energyDirection = null,
                    tariffNumber = null,
                    mountingType = "Rohrleitung",
                    obisCodes = listOf(
                        ObisCode(id = 4, obisTypenId = 4, obisCode = "2.8.0")
                    )
                )
            )
        )
    )
